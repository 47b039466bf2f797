package core

import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.dordator.fillet.FilletJsonObjectRequest
import com.dordator.fillet.REMOTE_URL
import com.dordator.fillet.getFilletOrganizationID
import com.dordator.fillet.requestQueue
import org.json.JSONObject

/**
 * The base of the sale screens: the sale named by the extras "sale_id" and "sale_reference",
 * loaded from the server and shown by displaySale.
 */
abstract class SaleDetailsActivity : AppCompatActivity() {
    private var sale: Sale? = null

    fun saleId(): String = intent.getStringExtra("sale_id")!!

    fun saleReference(): Int = intent.getIntExtra("sale_reference", 0)

    fun isSaleLoaded() = sale != null

    fun currentSale() = sale!!

    abstract fun displaySale(sale: Sale)

    fun loadSale(id: String) {
        requestQueue(this).add(FilletJsonObjectRequest(Request.Method.GET, "$REMOTE_URL/sales/$id", null,
            getFilletOrganizationID(this), Response.Listener<JSONObject> { json ->
                Sale(json).let { sale = it; displaySale(it) }
            }, Response.ErrorListener { error -> Log.e("Fillet", error.toString()) }))
    }
}
