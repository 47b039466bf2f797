package com.dordator.fillet

import org.json.JSONObject

/**
 * Every field may be null; toString then prints the word null in its place.
 */
class OrderBuyer(jsonObject: JSONObject) {
    val firstName = validStringOrNull(jsonObject, "firstName")
    val lastName = validStringOrNull(jsonObject, "lastName")
    val businessName = validStringOrNull(jsonObject, "businessName")
    val phone = validStringOrNull(jsonObject, "phone")
    val email = validStringOrNull(jsonObject, "email")
    val address = validStringOrNull(jsonObject, "address")

    override fun toString(): String {
        return "$firstName $lastName $businessName $phone $email $address"
    }
}
