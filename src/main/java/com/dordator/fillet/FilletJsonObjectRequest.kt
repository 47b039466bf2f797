/*
 * A Volley JSON object request that also carries an optional organization ID, which goes out as a
 * header together with gzip Content-Encoding.
 */
package com.dordator.fillet

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class FilletJsonObjectRequest(
    method: Int,
    url: String,
    jsonObject: JSONObject?,
    override val organizationID: String?,
    successListener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : JsonObjectRequest(method, url, jsonObject, successListener, errorListener), FilletRequest {
    /**
     * Replaces Volley's default headers with the map from FilletRequest.headers.
     */
    override fun getHeaders(): MutableMap<String, String> = headers()
}
