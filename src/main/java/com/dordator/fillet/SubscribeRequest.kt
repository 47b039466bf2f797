package com.dordator.fillet

import org.json.JSONObject

import com.android.volley.Request.Method
import com.android.volley.Response

import common.ApiRequest
import common.AppSettings

/**
 * POSTs the payload through ApiRequest with the API key. k() returns the payload's JSON text
 * converted by AppSettings.toBytes.
 */
class SubscribeRequest(url: String, private val payload: JSONObject, apiKey: String,
                       listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : ApiRequest(Method.POST, url, apiKey, listener, errorListener) {

    override fun k(): ByteArray {
        return AppSettings.toBytes(payload.toString())
    }
}
