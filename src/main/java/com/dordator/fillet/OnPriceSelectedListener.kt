/*
 * Callback that receives the VendorIngredient price the user chose.
 */
package com.dordator.fillet

interface OnPriceSelectedListener {
    fun onPriceSelected(price: VendorIngredient)
}
