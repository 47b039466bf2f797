/*
 * Gives headers() one organization ID to read from each request type.
 */
package com.dordator.fillet

internal interface FilletRequest {
    val organizationID: String?
}
