/*
 * Adds to the inherited column set the amount and display unit id columns that Component reads and
 * writes.
 */
package com.dordator.fillet

abstract class ComponentHelper <T : Entity>(tableName: String, tag: String) : EntityHelper<T>(tableName, tag) {

    override fun columns(): MutableSet<String> {
        val c = super.columns()
        c.add(COLUMN_NAME_AMOUNT)
        c.add(COLUMN_NAME_DISPLAY_UNIT_ID)
        return c
    }
}
