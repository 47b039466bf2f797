/*
 * Parses one sale from the server's JSON when constructed. Missing required keys (id, status,
 * buyerName, reference, and each item's name and unitName) make the constructor throw
 * JSONException. Missing optional keys fall back to an empty buyer, zero amounts, no items, a null
 * total or no address.
 */
package core

import android.content.res.Resources
import com.dordator.fillet.R
import com.dordator.fillet.optBigDecimal
import com.dordator.fillet.validStringOrNull
import java.math.BigDecimal
import org.json.JSONObject

/**
 * A sale of the signed-in seller, from the server's JSON (GET /sales/{id}).
 */
class Sale(json: JSONObject) {
    class Item(json: JSONObject) {
        val name = json.getString("name")
        val amount = json.optBigDecimal("amount") ?: BigDecimal.ZERO
        val unitName = json.getString("unitName")
    }

    val id: String = json.getString("id")
    /**
     * status is the only mutable field, and isEditable reads it.
     */
    var status: String = json.getString("status")
    val buyerName: String = json.getString("buyerName")
    val buyer: JSONObject = json.optJSONObject("buyer") ?: JSONObject()
    private val referenceNumber = json.getInt("reference")
    val itemCount: BigDecimal = json.optBigDecimal("itemCount") ?: BigDecimal.ZERO
    /**
     * A destination address makes fulfillment read as a delivery to that address; without one, the
     * sale reads as a pickup.
     */
    private val address = json.optJSONObject("destination")?.validStringOrNull("address")
    val items: List<Item> = json.optJSONArray("items")?.let { a -> (0 until a.length()).map { Item(a.getJSONObject(it)) } } ?: emptyList()
    val total = json.optBigDecimal("total")

    fun reference(resources: Resources): String = resources.getString(R.string.sale_reference, referenceNumber)

    fun fulfillment(resources: Resources): String =
        if (address != null) resources.getString(R.string.sale_fulfillment_delivery, address)
        else resources.getString(R.string.sale_fulfillment_pickup)

    /** A completed or cancelled sale moves no further. */
    fun isEditable() = status != "completed" && status != "cancelled"
}
