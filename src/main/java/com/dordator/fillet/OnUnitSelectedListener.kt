/*
 * Callback that receives the unit the user selected.
 */
package com.dordator.fillet

interface OnUnitSelectedListener {
    fun onUnitSelected(unit: Unit)
}
