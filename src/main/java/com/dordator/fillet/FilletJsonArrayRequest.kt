/*
 * A Volley JSON array request that also carries an optional organization ID, which goes out as a
 * header together with gzip Content-Encoding.
 */
package com.dordator.fillet

import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import org.json.JSONArray

class FilletJsonArrayRequest(
    method: Int,
    url: String,
    jsonArray: JSONArray?,
    override val organizationID: String?,
    successListener: Response.Listener<JSONArray>,
    errorListener: Response.ErrorListener
) : JsonArrayRequest(method, url, jsonArray, successListener, errorListener), FilletRequest {
    /**
     * Replaces Volley's default headers with the map from FilletRequest.headers.
     */
    override fun getHeaders(): MutableMap<String, String> = headers()
}
