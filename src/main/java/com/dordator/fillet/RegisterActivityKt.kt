package com.dordator.fillet

/**
 * Differs from the request codes 7 and 10 used in this package, so results can be told apart.
 */
const val CREATE_FILLET_ID_REQUEST = 2
