/*
 * Holds one requested order line and moves it three ways: through a Parcel, out to JSON, and into
 * display strings. writeToParcel and the Parcel constructor must keep the same field order, since
 * the Parcel carries values without names. Display formatting uses the default locale's
 * NumberFormat and takes Resources from the caller.
 */
package com.dordator.fillet

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import java.text.NumberFormat
import org.json.JSONException
import org.json.JSONObject

class OrderItemRequest(
    val name: String,
    val amount: Double,
    val unitName: String,
    val total: Double?,
    val price: Double?,
    val cost: Double?,
    val priceAmount: Double?,
    val priceUnitName: String?,
    val priceUnitID: String?,
    val priceID: String?,
    val unitID: String,
    val ingredientID: String
    ) : Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them. A null for name, unitName,
     * unitID or ingredientID throws, because those fields are non-null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw Exception(),
        parcel.readDouble(),
        parcel.readString() ?: throw Exception(),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString() ?: throw Exception(),
        parcel.readString() ?: throw Exception()
    ) {

    }

    /**
     * Any field added, removed or reordered here must be changed in the same place in the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeDouble(amount)
        parcel.writeString(unitName)
        parcel.writeValue(total)
        parcel.writeValue(price)
        parcel.writeValue(cost)
        parcel.writeValue(priceAmount)
        parcel.writeString(priceUnitName)
        parcel.writeString(priceUnitID)
        parcel.writeString(priceID)
        parcel.writeString(unitID)
        parcel.writeString(ingredientID)
    }

    override fun describeContents(): Int = 0

    /**
     * Android finds this companion through the CREATOR name to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<OrderItemRequest> {
        override fun createFromParcel(parcel: Parcel): OrderItemRequest {
            return OrderItemRequest(parcel)
        }

        override fun newArray(size: Int): Array<OrderItemRequest?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The keys use "Id" casing where the properties use "ID". Nullable values go through
     * put(String, Object), and org.json removes a key whose value is null, so absent values are
     * left out rather than written as null.
     */
    @Throws(JSONException::class)
    fun serialize(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("name", name)
        jsonObject.put("amount", amount)
        jsonObject.put("unitName", unitName)
        jsonObject.put("total", total)
        jsonObject.put("price", price)
        jsonObject.put("cost", cost)
        jsonObject.put("priceAmount", priceAmount)
        jsonObject.put("priceUnitName", priceUnitName)
        jsonObject.put("priceUnitId", priceUnitID)
        jsonObject.put("priceId", priceID)
        jsonObject.put("unitId", unitID)
        jsonObject.put("ingredientId", ingredientID)
        return jsonObject
    }

    /**
     * For example, amount 2.5 with unitName "kg" passes "2.5" (in a US locale) and "kg" to the
     * order_item_amount string.
     */
    fun formattedAmount(resources: Resources): String {
        return resources.getString(R.string.order_item_amount, NumberFormat.getNumberInstance().format(amount), unitName)
    }

    /**
     * Returns null unless price, priceAmount and priceUnitName are all non-null.
     */
    fun formattedPrice(resources: Resources): String? {
        if (price != null && priceAmount != null && priceUnitName != null) {
            return resources.getString(
                R.string.order_item_price,
                NumberFormat.getCurrencyInstance().format(price),
                NumberFormat.getNumberInstance().format(priceAmount),
                priceUnitName
            )
        }
        return null
    }
}
