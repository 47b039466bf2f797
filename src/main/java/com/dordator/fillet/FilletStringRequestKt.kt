package com.dordator.fillet

internal fun FilletRequest.headers(): MutableMap<String, String> = mutableMapOf<String, String>().apply {
    // Left out when null rather than sent with an empty value.
    organizationID?.let { put("Fillet-Organization", it) }
    put("Content-Encoding", "gzip")
}
