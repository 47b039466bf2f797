/*
 * Callback that reports a new on or off state as a boolean.
 */
package com.dordator.fillet

interface OnToggleListener {
    fun onToggle(on: Boolean)
}
