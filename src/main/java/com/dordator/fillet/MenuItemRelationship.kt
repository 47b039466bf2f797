/*
 * Gives implementers a menuItem lookup by menuItemID, null if missing.
 */
package com.dordator.fillet

interface MenuItemRelationship {

    var menuItemID: String

    val menuItem: MenuItem? get() {
        return MenuItem.instances[menuItemID]
    }

}
