/*
 * Base for any part of a recipe, adding the owning recipe's id to what Component already persists;
 * the id is read from the recipe_id column or from JSON and written back to both.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONObject

abstract class RecipeComponent: Component, RecipeRelationship, UnitRelationship, DisplayAmountable {

    /**
     * final so that subclasses cannot redefine where the owning recipe id lives.
     */
    final override var recipeID: String

    // MARK: constructors
    constructor(recipeID: String, amount: BigDecimal, isDisplayAmount: Boolean = false, displayUnitID: String) : super(amount, isDisplayAmount, displayUnitID) {
        this.recipeID = recipeID
    }

    constructor(id: String, recipeID: String, amount: BigDecimal, displayUnitID: String, lastUpdated: Timestamp) : super(id, amount, displayUnitID, lastUpdated) {
        this.recipeID = recipeID
    }

    constructor(cursor: Cursor) : super(cursor) {
        recipeID = cursor.getString(cursor.getColumnIndex("recipe_id"))
    }

    override fun contentValues(): ContentValues {
        val values = super.contentValues()
        values.put("recipe_id", recipeID)
        return values
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // A SubRecipe names its owner under destinationId in incoming JSON and others under
        // recipeId, while this base serialize writes recipeId.
        recipeID = if (this is SubRecipe) {
            jsonObject.getString("destinationId")
        } else {
            jsonObject.getString("recipeId")
        }
    }

    override fun serialize(): JSONObject {
        val json = super.serialize()
        json.put("recipeId", recipeID)
        return json
    }

}
