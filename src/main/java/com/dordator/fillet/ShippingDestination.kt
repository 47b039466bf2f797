/*
 * Models a shipping destination as four nullable text fields. It is built either from a server
 * JSON object or from plain values, sorted by name, and written back to JSON for upload.
 */
package com.dordator.fillet

import org.json.JSONObject

class ShippingDestination : Comparable<ShippingDestination> {

    val id : String?
    val name: String?
    val address: String?
    val country: String?

    constructor(jsonObject: JSONObject) {
        // getString throws JSONException when "id" is absent, so an object without an id cannot be
        // built.
        this.id = jsonObject.getString("id")
        this.name = jsonObject.validStringOrNull("name")
        this.address = jsonObject.validStringOrNull("address")
        this.country = jsonObject.validStringOrNull("country")
    }

    constructor(id: String?, name: String?, address: String?, country: String? = null) {
        this.id = id
        this.name = name
        this.address = address
        this.country = country
    }

    /**
     * Orders by name; a destination without a name comes before one with a name.
     */
    override fun compareTo(other: ShippingDestination): Int {
        return other.name?.let { otherName -> this.name?.compareTo(otherName) }
                ?: compareValues(name, other.name)
    }

    fun serialize(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            put("address", address)
            // A null country is sent as an empty string. A null id, name or address is left out,
            // because JSONObject.put with a null value removes the key.
            put("country", country ?: "")
        }
    }

}
