/*
 * Links a menu item to an ingredient with an amount and a display unit, and works out the food
 * cost of that pairing. An instance is built from explicit values, a database cursor row or a JSON
 * object, and is written back through contentValues and serialize, each adding the ingredient id
 * to the parent's fields. The cost path divides the amount by the ingredient's implicit edible
 * portion, then prices it through the lowest vendor price for the display unit. conversionIssue
 * explains why that cost is null. addToMemory registers the link in the instances map and in both
 * the menu item's and the ingredient's collections; removeFromMemory takes it out of both
 * collections.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

class MenuItemIngredient : MenuItemComponent, IngredientRelationship, DisplayAmountable {
    /*
    Entity
     */

    override val amountKey: String get() = "amount"

    /*
    Core constructor
     */

    override fun getCompanion() = Companion

    override var ingredientID: String

    constructor(menuItemID: String, ingredientID: String, amount: BigDecimal, displayUnitID: String) : super(menuItemID, amount, true, displayUnitID) {
        this.ingredientID = ingredientID
    }

    constructor(cursor: Cursor) : super(cursor) {
        ingredientID = cursor.getString(cursor.getColumnIndex("ingredient_id"))
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        ingredientID = jsonObject.getString("ingredientId")
    }

    /*
    Component
     */

    override fun amountUnadjustedForEdiblePortion(): BigDecimal? = ingredient?.let { safeDivide(amount, it.implicitEdiblePortion()) }

    override fun getComponentName(): String? = ingredient?.name

    /**
     * Uses the ingredient's explicit edible portion when one is set: amount 200 with edible
     * portion 0.8 and a display unit amount of 1 gives 250. Returns null if there is no display
     * unit, and falls back to displayAmount when there is no edible portion.
     */
    override fun adjustedDisplayAmount(): BigDecimal? {
        val _ediblePortion: BigDecimal? = ingredient?.ediblePortion

        if (_ediblePortion != null) {
            val displayUnit = displayUnit
            return if (displayUnit != null) {
                safeDivide(safeDivide(amount, _ediblePortion), displayUnit.amount)
            } else {
                null
            }
        }

        return displayAmount
    }

    /**
     * False when there is no ingredient or no edible portion is set; true only for an edible
     * portion below one.
     */
    override fun amountAdjustedForEdiblePortion(): Boolean {
        val _ediblePortion: BigDecimal? = ingredient?.ediblePortion

        if (_ediblePortion != null) {
            return _ediblePortion.isLessThanOne()
        } else {
            return false
        }
    }

    /*
    MenuItemIngredient
     */

    private fun hasPrices(): Boolean {
        val _ingredient: Ingredient? = ingredient
        return if (_ingredient != null) {
            !_ingredient.prices.isEmpty()
        } else {
            false
        }
    }

    /**
     * Checks PRICELESS first, so a missing ingredient or an empty price list never reports
     * UNCONVERTIBLE. UNCONVERTIBLE means prices exist but foodCost still returned null.
     */
    internal override fun conversionIssue(): Component.FoodCostCalculationIssue? {
        return if (!hasPrices()) {
            Component.FoodCostCalculationIssue.PRICELESS
        } else if (foodCost() == null) {
            Component.FoodCostCalculationIssue.UNCONVERTIBLE
        } else {
            null
        }
    }

    override fun childRelationships(): Set<Entity> = setOf()

    override fun contentValues(): ContentValues {
        val contentValues = super.contentValues()
        contentValues.put("ingredient_id", ingredientID)
        return contentValues
    }

    /**
     * Returns null unless both a display unit and an ingredient are present.
     */
    private fun priceForCosting(): VendorIngredient? {
        val displayUnit = displayUnit;
        val ingredient = ingredient;

        return if (displayUnit != null && ingredient != null) {
            ingredient.findLowestPrice(displayUnit)
        } else {
            null
        }
    }

    /**
     * Prices the amount from before edible-portion trimming, since
     * amountUnadjustedForEdiblePortion divides the amount by the edible portion. A null amount,
     * display unit or price makes the whole cost null.
     */
    override fun foodCost(): BigDecimal? {
        val _unadjustedAmount: BigDecimal? = amountUnadjustedForEdiblePortion()
        val _displayUnit = displayUnit
        val _price = priceForCosting()

        return if (_unadjustedAmount != null && _displayUnit != null && _price != null) {
            _price.cost(_unadjustedAmount, _displayUnit)
        } else {
            null
        }
    }

    override fun serialize(): JSONObject {
        val jsonObject = super.serialize()
        jsonObject.put("ingredientId", ingredientID)

        return jsonObject
    }

    override internal fun removeFromMemory() {
        super.removeFromMemory()
        menuItem?.ingredients?.remove(this)
        ingredient?.menuItems?.remove(this)
    }

    override internal fun addToMemory() {
        // Keyed by id in the companion's shared instances map.
        MenuItemIngredient.instances.put(this.id,this)
        menuItem?.ingredients?.add(this)
        ingredient?.menuItems?.add(this)
    }

    /*
    Companion
     */

    companion object : MenuItemComponentHelper<MenuItemIngredient>("menu_item_ingredient", "MenuItemIngredient") {

        override fun factory(jsonObject: JSONObject): MenuItemIngredient = MenuItemIngredient(jsonObject)

        override fun factory(cursor: Cursor): MenuItemIngredient = MenuItemIngredient(cursor)

        /**
         * Column names must match the keys written by contentValues and listed by columns. All
         * columns are TEXT except is_synced, so amount is stored as text.
         */
        override fun createTable(db: SQLiteDatabase) {
            val sql = "CREATE TABLE IF NOT EXISTS " +
                Companion.tableName + " (id TEXT," +
                "last_updated TEXT," +
                "is_synced INTEGER, " +
                "menu_item_id TEXT," +
                "ingredient_id TEXT," +
                "amount TEXT," +
                "display_unit_id TEXT);"

            db.execSQL(sql)
        }

        override fun columns(): MutableSet<String> {
            val theseColumns: MutableSet<String> = super.columns()
            theseColumns.add("ingredient_id")
            return theseColumns
        }

        /**
         * getJSONArray throws if the snapshot has no "menuItemIngredients" key.
         */
        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("menuItemIngredients")
        }
    }
}
