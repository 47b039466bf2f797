/*
 * Holds the buyer's name, business, phone, email and address read from a JSON object, and joins
 * them with spaces in toString.
 */
package com.dordator.fillet

import org.json.JSONObject

class OrderBuyer(jsonObject: JSONObject) {
    val firstName = jsonObject.validStringOrNull("firstName")
    val lastName = jsonObject.validStringOrNull("lastName")
    val businessName = jsonObject.validStringOrNull("businessName")
    val phone = jsonObject.validStringOrNull("phone")
    val email = jsonObject.validStringOrNull("email")
    val address = jsonObject.validStringOrNull("address")

    override fun toString(): String {
        // Any null field appears as the text null in the result.
        return "$firstName $lastName $businessName $phone $email $address"
    }
}
