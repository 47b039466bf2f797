/*
 * A Volley string request that carries an optional organization ID, and the shared helper that
 * turns any FilletRequest into its request headers.
 */
package com.dordator.fillet

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class FilletStringRequest(
    method: Int,
    url: String,
    override val organizationID: String?,
    successListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, url, successListener, errorListener), FilletRequest {
    override fun getHeaders(): MutableMap<String, String> = headers()
}

/**
 * Builds a new map on every call; a null organizationID leaves only Content-Encoding, otherwise
 * both entries are present.
 */
internal fun FilletRequest.headers(): MutableMap<String, String> = mutableMapOf<String, String>().apply {
    organizationID?.let { put("Fillet-Organization", it) }
    put("Content-Encoding", "gzip")
}
