/*
 * Callback that receives the vendor tapped in MyVendorAdapter's list.
 */
package com.dordator.fillet

interface OnVendorSelectedListener {
    fun onVendorSelected(vendor: Vendor)
}
