/*
 * Extends an order with its line items and buyer, both required in the JSON, and can serialize
 * only the id and current status for sending a status change.
 */
package com.dordator.fillet

import org.json.JSONObject

class OrderDetail(jsonObject: JSONObject): Order(jsonObject) {
    val items: Set<OrderItem>
    val buyer: OrderBuyer

    init {
        val jsonArray = jsonObject.getJSONArray("items")
        // A set, so items that compare equal under OrderItem's equals are kept once.
        val result = mutableSetOf<OrderItem>()
        val count = jsonArray.length()
        for (i in 0 until count) {
            val jsonItem = jsonArray.getJSONObject(i)
            result.add(OrderItem(jsonItem))
        }
        items = result
        buyer = OrderBuyer(jsonObject.getJSONObject("buyer"))
    }

    fun serialize(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("status", status)
        return json
    }
    override fun toString(): String {
        return "${super.toString()} $items $buyer"
    }
}
