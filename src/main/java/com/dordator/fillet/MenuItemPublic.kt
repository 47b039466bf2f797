/*
 * Holds a menu item's id, name and mutable public flag and writes them to a JSON object.
 */
package com.dordator.fillet

import org.json.JSONObject

data class MenuItemPublic(
        val id: String,
        val name: String,
        var `public`: Boolean) {

    fun serialize() : JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("id", id)
        jsonObject.put("name", name)
        jsonObject.put("public", `public`)

        return jsonObject
    }

}
