/*
 * Extends Component with a link to one menu item through menuItemID, which is set on each of the
 * four construction paths: new, with an existing id, from a database cursor, or from JSON. The
 * same field is written back out by contentValues and serialize. amountKey reports the amount as
 * servings.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor

import java.math.BigDecimal
import java.sql.Timestamp

import org.json.JSONException
import org.json.JSONObject

abstract class MenuItemComponent : Component, MenuItemRelationship {
    constructor(menuItemID: String, amount: BigDecimal, isDisplayAmount: Boolean = false, displayUnitID: String) : super(amount, isDisplayAmount = isDisplayAmount, displayUnitID = displayUnitID) {
        this.menuItemID = menuItemID
    }

    constructor(id: String, menuItemID: String, amount: BigDecimal, displayUnitID: String, lastUpdated: Timestamp) : super(id, amount, displayUnitID, lastUpdated) {
        this.menuItemID = menuItemID
    }

    constructor(cursor: Cursor) : super(cursor) {
        // Reads the database column that contentValues writes, so a stored row loads back with the
        // same menu item link.
        menuItemID = cursor.getString(cursor.getColumnIndex("menu_item_id"))
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // The JSON key matches the one put by serialize, so round-tripping keeps the link.
        menuItemID = jsonObject.getString("menuItemId")
    }

    final override var menuItemID: String

    override val amountKey: String
        get() = "servings"

    override fun contentValues(): ContentValues {
        return super.contentValues().apply {
            put("menu_item_id", menuItemID)
        }
    }

    @Throws(JSONException::class)
    override fun serialize(): JSONObject {
        return super.serialize().apply {
            put("menuItemId", menuItemID)
        }
    }
}
