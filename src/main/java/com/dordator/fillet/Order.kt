/*
 * Wraps one order record parsed from a JSON object and turns its raw fields into display strings.
 * Each field is read once in the constructor, so a missing required key makes construction throw a
 * JSONException, and only status can change afterwards. The formatting methods combine these
 * fields with string resources, the default-locale currency format or date helpers, and compareTo
 * lets orders be sorted by creation time.
 */
package com.dordator.fillet

import android.content.res.Resources
import java.text.NumberFormat
import org.json.JSONObject

open class Order(jsonObject: JSONObject): Comparable<Order> {
    val id = jsonObject.getString("id")
    val reference = jsonObject.getInt("reference")
    val vendorID = jsonObject.getString("vendorId")
    val vendorName = jsonObject.getString("vendorName")
    val dateCreated = jsonObject.getDouble("dateCreated")
    val total = jsonObject.getDouble("total")
    val tax: Double? = jsonObject.optDouble("tax")
    val subtotal= jsonObject.getDouble("subtotal")
    val notes = jsonObject.validStringOrNull("notes")
    /**
     * Mutable so the details screen can set the order to completed before OrderDetail.serialize
     * sends it back.
     */
    var status = jsonObject.getString("status")
    val destination = jsonObject.optJSONObject("destination")?.let { ShippingDestination(it) }
    val destinationId = jsonObject.validStringOrNull("destinationId")
    val itemCount = jsonObject.getInt("itemCount")


    fun formattedReference(resources: Resources): String {
        return resources.getString(R.string.reference, reference)
    }

    fun formattedDateCreated(): String {
        // convert seconds to milliseconds
        val date = (dateCreated * 1000).toTimestamp()
        return date.toHumanReadableString()
    }

    fun formattedTotal(resources: Resources): String {
        val formatter = NumberFormat.getCurrencyInstance()
        return formatter.format(total)
    }

    override fun compareTo(other: Order): Int {
        // Ascending by creation time: 100.0 against 200.0 gives a negative result, so older orders
        // sort first.
        return (dateCreated).compareTo(other.dateCreated)
    }

    fun formattedStatus(resources: Resources): String {
        // Only the five known status strings map to a label, and any other value throws, so every
        // caller of this method can fail on an unexpected status.
        return when(status) {
            ORDER_STATUS_COMPLETED -> resources.getString(R.string.order_status_completed)
            ORDER_STATUS_REJECTED -> resources.getString(R.string.order_status_rejected)
            ORDER_STATUS_NEW -> resources.getString(R.string.order_status_new)
            ORDER_STATUS_SENT -> resources.getString(R.string.order_status_sent)
            ORDER_STATUS_DELIVERY -> resources.getString(R.string.order_status_delivery)
            else -> throw Exception("unknown order status")
        }
    }

    override fun toString(): String {
        return "${reference}; $status; $itemCount item(s)"
    }
}
