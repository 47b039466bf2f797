/*
 * Links a menu item to a recipe that serves as one of its components, storing the recipe ID plus
 * an amount and a display unit. It can be built from a database cursor, from a synced JSON object
 * or directly, and it writes back through contentValues and serialize. Food cost is the linked
 * recipe's cost for the given yield, with no edible-portion adjustment. The companion supplies the
 * table, the columns and the JSON array key used for loading, while add/removeFromMemory keep the
 * link registered on both the menu item and the recipe.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

class MenuItemRecipe: MenuItemComponent, RecipeRelationship, DisplayAmountable {

    override lateinit var recipeID: String

    override fun getCompanion(): EntityHelper<out Entity> {
        return MenuItemRecipe
    }

    override fun childRelationships(): Set<Entity> {
        return emptySet()
    }

    constructor(menuItemID: String, recipeID: String, amount: BigDecimal, displayUnitID: String): super(menuItemID, amount, true, displayUnitID) {
        this.recipeID = recipeID
    }

    constructor(cursor: Cursor): super(cursor) {
        // The column name matches createTable and the key written in contentValues; JSON uses
        // "recipeId" instead.
        recipeID = cursor.getString(cursor.getColumnIndex("recipe_id"))
    }

    constructor(jsonObject: JSONObject): super(jsonObject) {
        recipeID = jsonObject.getString("recipeId")
    }

    override fun contentValues(): ContentValues {
        val cv = super.contentValues()
        cv.put("recipe_id", recipeID)
        return cv
    }

    /**
     * Null when the display unit or the recipe is missing; otherwise the recipe prices the raw
     * amount as a yield in that unit.
     */
    override fun foodCost(): BigDecimal? {
        val du = displayUnit ?: return null
        return recipe?.foodCostForYield(amountUnadjustedForEdiblePortion(), du)
    }

    override fun getComponentName() = recipe?.name

    override val recipe
        get() = super<RecipeRelationship>.recipe

    override fun amountUnadjustedForEdiblePortion(): BigDecimal {
        return amount
    }

    override fun adjustedDisplayAmount(): BigDecimal {
        return amount
    }

    override fun serialize(): JSONObject {
        val json = super.serialize()
        json.put("recipeId", recipeID)
        return json
    }

    /**
     * A missing recipe makes the first test false, so control falls through to foodCost, which is
     * then null and gives UNCONVERTIBLE.
     */
    internal override fun conversionIssue(): Component.FoodCostCalculationIssue? {
        return if (recipe?.foodCostCanBeCalculated() == false) {
            Component.FoodCostCalculationIssue.GENERIC
        } else if (foodCost() == null) {
            Component.FoodCostCalculationIssue.UNCONVERTIBLE
        } else {
            null
        }
    }

    override fun amountAdjustedForEdiblePortion(): Boolean {
        return false
    }

    override fun removeFromMemory() {
        super.removeFromMemory()
        menuItem?.recipes?.remove(this)
        recipe?.menuItems?.remove(this)
    }

    /**
     * Registers the link in the shared instances map by id and in both back-link sets, so it can
     * be found from either the menu item side or the recipe side.
     */
    override fun addToMemory() {
        instances[id] = this
        menuItem?.recipes?.add(this)
        recipe?.menuItems?.add(this)
    }

    companion object : MenuItemComponentHelper<MenuItemRecipe>("menu_item_recipe", "MenuItemRecipe") {

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("menuItemRecipes")
        }

        override fun factory(jsonObject: JSONObject): MenuItemRecipe {
            return MenuItemRecipe(jsonObject)
        }

        override fun factory(cursor: Cursor): MenuItemRecipe {
            return MenuItemRecipe(cursor)
        }

        override fun columns(): MutableSet<String> {
            val cols = super.columns()
            cols.add("recipe_id")
            return cols
        }

        override fun createTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (id TEXT,last_updated TEXT,is_synced INTEGER, menu_item_id TEXT,recipe_id TEXT,amount TEXT,display_unit_id TEXT);")
        }

    }

}
