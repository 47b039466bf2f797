/*
 * Carries an order request for one vendor, with totals, notes, an optional destination and its
 * item requests. It is sent either as JSON through serialize or between Android components as a
 * Parcelable. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. _items is never written, so a parceled copy always arrives with it empty.
 */
package com.dordator.fillet

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

class OrderRequest(
    val vendorID: String,
    val vendorName: String,
    var total: Double,
    var subtotal: Double,
    var notes: String,
    var destinationID: String?,
    var destinationName: String?,
    var items: Array<OrderItemRequest>,
    val _items: MutableSet<OrderItemRequest>
): Parcelable {
    /**
     * Throws if vendorID, vendorName, notes or the items array read back as null; the two
     * destination fields may be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw Exception(),
        parcel.readString() ?: throw Exception(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString() ?: throw Exception(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArray(OrderItemRequest.CREATOR) ?: throw Exception(),
        mutableSetOf<OrderItemRequest>()
    )

    /**
     * Leaves out destinationName and _items, and the keys use "Id" casing; org.json removes the
     * destinationId key when its value is null.
     */
    fun serialize() : JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("vendorId", vendorID)
        jsonObject.put("vendorName", vendorName)
        jsonObject.put("total", total)
        jsonObject.put("subtotal", subtotal)
        jsonObject.put("notes", notes)
        jsonObject.put("destinationId", destinationID)
        jsonObject.put("items", JSONArray(items.map {item -> item.serialize()}))
        return jsonObject
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(vendorID)
        parcel.writeString(vendorName)
        parcel.writeDouble(total)
        parcel.writeDouble(subtotal)
        parcel.writeString(notes)
        parcel.writeString(destinationID)
        parcel.writeString(destinationName)
        // Written last to match the final read in the Parcel constructor; each item goes through
        // OrderItemRequest's own parceling.
        parcel.writeTypedArray(items, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderRequest> {
        override fun createFromParcel(parcel: Parcel): OrderRequest {
            return OrderRequest(parcel)
        }

        override fun newArray(size: Int): Array<OrderRequest?> {
            return arrayOfNulls(size)
        }
    }
}
