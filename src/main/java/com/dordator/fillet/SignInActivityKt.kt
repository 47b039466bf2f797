package com.dordator.fillet

/**
 * Request code for starting the sign-in activity for a result.
 */
const val SIGN_IN_REQUEST: Int = 0
