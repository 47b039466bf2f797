/*
 * Lets a type read and write its stored amount as expressed in its display unit. The getter
 * converts amount through safeDivide by the unit's amount, and the setter converts back through
 * safeMultiply. Both do nothing useful while displayUnit is null.
 */
package com.dordator.fillet

import android.content.res.Resources

import java.math.BigDecimal
import java.text.NumberFormat

interface DisplayAmountable : UnitRelationship {

    // Derived from amount and unit.
    fun formattedDisplayAmount(resources: Resources) =
        displayUnit?.let { displayUnit ->
            displayAmount?.let { displayAmount ->
                val formattedAmount = NumberFormat.getNumberInstance().format(displayAmount)
                val formattedUnit = displayUnit.name
                // Falls back to not_available when there is no unit or no converted value; the
                // number uses the default locale's format.
                resources.getString(R.string.formatted_display_amount, formattedAmount, formattedUnit)
            }
        } ?: resources.getString(R.string.not_available)

    var amount: BigDecimal
    var displayAmount: BigDecimal?
        get() = displayAmountFromAmount(amount)
        set(displayAmount) {
            // A null assignment, or a conversion that yields null, leaves amount untouched.
            if (displayAmount != null) {
                amountFromDisplayAmount(displayAmount)?.let {
                    amount = it
                }
            }
        }

    fun setDisplayUnitPreservingDisplayAmount(newUnit: Unit) {
        // Need to capture display amount before display unit changes.
        displayAmount?.let { displayAmount ->
            this.displayUnit = newUnit
            // Written after the unit switch, so amount is recomputed to keep the same displayed
            // number in the new unit; with no display amount, the unit is not changed at all.
            this@DisplayAmountable.displayAmount = displayAmount
        }
    }

    // Helpers
    private fun displayAmountFromAmount(amount: BigDecimal): BigDecimal? =
        displayUnit?.let {
            safeDivide(amount, it.amount)
        }

    private fun amountFromDisplayAmount(displayAmount: BigDecimal): BigDecimal? =
        displayUnit?.let {
            safeMultiply(displayAmount, it.amount)
        }
}
