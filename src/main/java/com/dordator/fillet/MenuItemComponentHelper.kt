/*
 * Extends the base component column set with menu_item_id, for tables whose components belong to a
 * menu item.
 */
package com.dordator.fillet

abstract class MenuItemComponentHelper<T : MenuItemComponent>(tableName: String, tag: String) : ComponentHelper<T>(tableName, tag) {

    override fun columns(): MutableSet<String> {
        val columns = super.columns()
        columns.add("menu_item_id")

        return columns
    }
}
