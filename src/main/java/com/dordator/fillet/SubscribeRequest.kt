package com.dordator.fillet

import org.json.JSONObject

import com.android.volley.Request.Method
import com.android.volley.Response

/**
 * POSTs the payload through FilletStringRequest with the organization. getBody() returns the
 * payload's JSON text gzipped.
 */
class SubscribeRequest(url: String, private val payload: JSONObject, organizationID: String?,
                       listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : FilletStringRequest(Method.POST, url, organizationID, listener, errorListener) {

    override fun getBody(): ByteArray {
        return payload.toString().gzip()
    }
}
