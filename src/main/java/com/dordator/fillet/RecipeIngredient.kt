/*
 * Models one ingredient line of a recipe by adding an ingredient ID and an optional preferred
 * vendor ingredient ID to the base recipe component. These fields round-trip through SQLite rows
 * (contentValues and the cursor constructor) and through JSON (serialize and the JSON
 * constructor). Costing uses the preferred vendor ingredient when its ID is found in
 * VendorIngredient.instances, and otherwise the lowest price for the display unit. That price is
 * applied to the amount after it is divided by the ingredient's implicit edible portion.
 * conversionIssue reports whether this chain fails for lack of prices or for lack of a conversion,
 * and the companion defines the table and builds instances from rows or snapshot JSON.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RecipeIngredient: RecipeComponent, IngredientRelationship, DisplayAmountable
{
    override var ingredientID: String
    // Kept only as an ID and resolved on each read by preferredVendorIngredient.
    private var preferredVendorIngredientID: String?

    override fun childRelationships(): Set<Entity> = setOf()

    constructor(
        ingredient: String,
        recipe: String,
        displayUnit: String,
        amount: BigDecimal,
        isDisplayAmount: Boolean = false,
        preferredVendorIngredient: String? = null) : super(recipe, amount, isDisplayAmount, displayUnit)
    {
        this.ingredientID = ingredient
        this.preferredVendorIngredientID = preferredVendorIngredient
    }

    override fun contentValues(): ContentValues
    {
        val values = super.contentValues()
        values.put(COLUMN_INGREDIENT_ID, this.ingredientID)
        values.put(COLUMN_PREFERRED_VENDOR_INGREDIENT_ID, this.preferredVendorIngredientID)
        return values
    }

    // Reading gives null both when no ID is set and when the ID has no entry in
    // VendorIngredient.instances; assigning null clears the ID.
    var preferredVendorIngredient: VendorIngredient?
        get()
        {
            val tempID = this.preferredVendorIngredientID
            if (tempID != null)
            {
                return VendorIngredient.instances[tempID]
            }
            return null
        }
        set(value) { this.preferredVendorIngredientID = value?.id }

    internal fun lowestPrice(): VendorIngredient?
    {
        // Copies both values into locals so the null checks still hold when the call is made; if
        // either is missing the result is null.
        val bufferUnit = this.displayUnit; val bufferIngredient = this.ingredient
        if (bufferUnit != null && bufferIngredient != null)
        {
            return bufferIngredient.findLowestPrice(bufferUnit)
        }
        return null
    }

    // A set preferred vendor ingredient is used even when a cheaper price exists.
    private fun priceForCosting() = this.preferredVendorIngredient ?: this.lowestPrice()

    // Null when the display unit, ingredient or chosen price is missing, or when cost returns
    // null; e.g. if implicitEdiblePortion gives 0.5, an amount of 2 is costed as 4.
    override fun foodCost(): BigDecimal?
    {
        val amt = this.amountUnadjustedForEdiblePortion()
        val foodCostUnit = this.displayUnit ?: return null
        if (amt != null)
        {
            return this.priceForCosting()?.cost(amt, foodCostUnit)
        }
        return null
    }

    override fun getComponentName(): String? = this.ingredient?.name

    override fun amountUnadjustedForEdiblePortion(): BigDecimal?
            = this.ingredient?.let { safeDivide(this.amount, it.implicitEdiblePortion()) }

    // False when there is no ingredient or no edible portion.
    override fun amountAdjustedForEdiblePortion()
            = this.ingredient?.ediblePortion?.isLessThanOne() ?: false

    // With an edible portion, the amount is divided by it and then by the display unit's amount,
    // e.g. 3 / 0.75 / 2 gives 2; a missing unit gives null, and no edible portion falls back to
    // displayAmount.
    override fun adjustedDisplayAmount(): BigDecimal?
    {
        val ediblePortion = this.ingredient?.ediblePortion
        if (ediblePortion != null)
        {
            val unit = this.displayUnit ?: return null
            return safeDivide(
                safeDivide(this.amount, ediblePortion),
                unit.amount)
        }
        return this.displayAmount
    }

    @Throws(JSONException::class)
    override fun serialize(): JSONObject
    {
        // putOpt leaves the object out when the preferred vendor ingredient is unset or its ID is
        // not found in VendorIngredient.instances, and the ID, which the JSON constructor reads,
        // when it is unset.
        val stub = super.serialize()
        stub.put("ingredientId", this.ingredientID)
        stub.putOpt("preferredVendorIngredient", this.preferredVendorIngredient?.serialize())
        stub.putOpt("preferredVendorIngredientId", this.preferredVendorIngredientID)
        return stub
    }

    companion object: RecipeComponentHelper<RecipeIngredient>(RecipeIngredient.TABLENAME, "RecipeIngredient") {
        @Throws(JSONException::class)
        override fun remoteObjectsFromSnapshot(snapshot: JSONObject
        ): JSONArray = snapshot.getJSONArray("recipeIngredients")

        override fun columns(): MutableSet<String>
        {
            val columns = super.columns()
            columns.add(COLUMN_INGREDIENT_ID)
            columns.add(COLUMN_PREFERRED_VENDOR_INGREDIENT_ID)
            return columns
        }

        override fun createTable(db: SQLiteDatabase)
        {
            // Column names here must match those written by contentValues and read by the cursor
            // constructor.
            db.execSQL("CREATE TABLE IF NOT EXISTS ${this.tableName} (id TEXT,last_updated TEXT,is_synced INTEGER, recipe_id TEXT,ingredient_id TEXT,amount TEXT,preferred_vendor_ingredient_id TEXT,display_unit_id TEXT);")
        }

        @Throws(JSONException::class)
        override fun factory(jsonObject : JSONObject
        ): RecipeIngredient { return RecipeIngredient(jsonObject) }

        override fun factory(cursor : Cursor
        ): RecipeIngredient { return RecipeIngredient(cursor) }

        const val TABLENAME = "recipe_ingredient"
        const val COLUMN_INGREDIENT_ID = "ingredient_id"
        const val COLUMN_PREFERRED_VENDOR_INGREDIENT_ID = "preferred_vendor_ingredient_id"
    }

    override fun addToMemory()
    {
        // Keyed by id, so a later instance with the same id replaces the earlier one.
        instances[this.id] = this
    }

    override fun conversionIssue(): FoodCostCalculationIssue?
    {
        // Checked first, so an ingredient without prices reports PRICELESS, never UNCONVERTIBLE.
        if (!this.hasPrices())
        {
            return FoodCostCalculationIssue.PRICELESS
        }
        if (this.foodCost() == null)
        {
            return FoodCostCalculationIssue.UNCONVERTIBLE
        }
        return null //i.e. the food cost can be calculated
    }

    // False when the ingredient or its prices are missing, not only when the prices are empty.
    private fun hasPrices(): Boolean = this.ingredient?.prices?.isEmpty() == false

    @Throws(JSONException::class)
    internal constructor(jsonObject: JSONObject): super(jsonObject)
    {
        // getString throws JSONException when the key is absent, so a snapshot entry without an
        // ingredient ID fails to load.
        this.ingredientID = jsonObject.getString("ingredientId")
        this.preferredVendorIngredientID =
            jsonObject.validStringOrNull("preferredVendorIngredientId")
    }

    internal constructor(cursor: Cursor): super(cursor)
    {
        this.ingredientID = cursor.getString(cursor.getColumnIndex(COLUMN_INGREDIENT_ID))
        this.preferredVendorIngredientID = cursor.getOptString(COLUMN_PREFERRED_VENDOR_INGREDIENT_ID)
    }

    override fun getCompanion(): EntityHelper<out Entity> = RecipeIngredient
}
