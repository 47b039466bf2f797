/*
 * Declares a food cost as a BigDecimal, which an implementation may return as null.
 */
package com.dordator.fillet

import java.math.BigDecimal

interface FoodCost {
    fun foodCost(): BigDecimal?
}
