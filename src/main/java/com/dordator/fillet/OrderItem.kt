/*
 * Builds a read-only order line from one JSON object, reading every field once at construction.
 * Items order themselves by ingredientName, which lets OrderItemsAdapter sort them.
 */
package com.dordator.fillet

import org.json.JSONObject

class OrderItem(jsonObject: JSONObject): Comparable<OrderItem> {
    val id = jsonObject.getString("id")
    val ingredientName: String = jsonObject.getString("ingredientName")
    val photo: String? = jsonObject.validStringOrNull("photo")
    val amount: Double = jsonObject.getDouble("amount")
    val unitName: String = jsonObject.getString("unitName")
    /**
     * org.json's optDouble returns NaN for a missing or non-numeric value, so total and cost hold
     * NaN rather than null in that case.
     */
    val total: Double? = jsonObject.optDouble("total")
    val price: Double = jsonObject.getDouble("price")
    val cost: Double? = jsonObject.optDouble("cost")
    val priceAmount: Double = jsonObject.getDouble("priceAmount")
    val priceUnitName: String = jsonObject.getString("priceUnitName")
    val priceUnitId: String = jsonObject.getString("priceUnitId")
    val priceId: String = jsonObject.getString("priceId")
    val unitId = jsonObject.getString("unitId")
    val ingredientId = jsonObject.getString("ingredientId")
    /**
     * This is a case-sensitive String comparison, so "Zucchini" sorts before "apple".
     */
    override operator fun compareTo(other: OrderItem) = this.ingredientName.compareTo(other.ingredientName)
    override fun toString() = "$ingredientName $amount $unitName $total"
}
