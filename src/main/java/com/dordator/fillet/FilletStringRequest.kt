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
    /**
     * Same headers as the JSON requests; a null organizationID leaves out the organization header.
     */
    override fun getHeaders(): MutableMap<String, String> = headers()
}
