/*
 * Links one recipe into another as a component: a SubRecipe stores the source recipe's id and,
 * through its superclass, the containing recipe's id, amount and display unit. Cost is found by
 * asking the source recipe for the cost of this amount in the display unit, and conversionIssue
 * reports why that fails. Instances are built from code, a database cursor or JSON. They are
 * written back through contentValues and serialize under matching keys, and they register
 * themselves in instances via addToMemory.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONArray
import org.json.JSONObject

class SubRecipe: RecipeComponent, DisplayAmountable {
    // The recipe used as a component of the recipe identified by recipeID.
    var sourceRecipe: Recipe
        get() = Recipe.instances.getValue(this.sourceRecipeID)
        set(value) {
            // Only the id is kept. The getter resolves it in Recipe.instances on each access with
            // getValue, which throws NoSuchElementException if that recipe is not loaded.
            this.sourceRecipeID = value.id
        }

    internal var sourceRecipeID: String

    /**
     * The first argument is the source recipe's id and the second the containing recipe's id; the
     * six-argument constructor instead takes an explicit id and timestamp first.
     */
    constructor(sourceRecipe: String, recipe: String, displayUnit: String, amount: BigDecimal):
            super(recipe, amount, true, displayUnit ) {
                this.sourceRecipeID = sourceRecipe
    }
    constructor(id: String, sourceRecipeID: String, recipeID: String, amount: BigDecimal, displayUnitID: String, lastUpdated: Timestamp):
            super(id, recipeID, amount, displayUnitID, lastUpdated) {
        this.sourceRecipeID = sourceRecipeID
    }

    override fun amountUnadjustedForEdiblePortion(): BigDecimal {
        return amount
    }

    override fun getComponentName(): String {
        return sourceRecipe.name
    }

    override fun foodCost(): BigDecimal? {
        // Copying the property into a local lets Kotlin smart-cast it to non-null; without a
        // display unit the cost is null.
        val displayUnit = displayUnit
        if (displayUnit != null) {
            // The amount passed is the unadjusted one, in line with amountAdjustedForEdiblePortion
            // returning false.
            return sourceRecipe.foodCostForYield(amountUnadjustedForEdiblePortion(), displayUnit)
        }else {
            return null
        }
    }

    override fun adjustedDisplayAmount(): BigDecimal {
        return amount
    }

    override fun amountAdjustedForEdiblePortion(): Boolean {
        return false
    }

    internal override fun conversionIssue(): Component.FoodCostCalculationIssue? {
        // The source recipe's own failure is checked first, so it is reported as GENERIC even when
        // foodCost would also be null.
        if (!sourceRecipe.foodCostCanBeCalculated()){
            return Component.FoodCostCalculationIssue.GENERIC
        }
        if (foodCost() == null){
                return Component.FoodCostCalculationIssue.UNCONVERTIBLE
        }
        return null
    }

    override fun childRelationships(): Set<Entity> {
        return setOf()
    }

    override fun getCompanion(): EntityHelper<out Entity> {
        return Companion
    }

    /**
     * The keys sourceId and destinationId are the ones the JSON constructor reads back.
     */
    override fun serialize(): JSONObject {
        val jsonObject = super.serialize()
        jsonObject.put("sourceId", sourceRecipeID)
        jsonObject.put("destinationId", this.recipeID)

        return jsonObject
    }

    internal override fun addToMemory() {
        instances.put(id, this)
    }

    override fun contentValues(): ContentValues {
        val cv: ContentValues = super.contentValues()
        // source_id matches the column added in columns() and the one the cursor constructor
        // reads.
        cv.put("source_id", sourceRecipeID)
        return cv
    }

    companion object: RecipeComponentHelper<SubRecipe>("sub_recipe", "SubRecipe") {
        override fun createTable(db: SQLiteDatabase) {
            // IF NOT EXISTS leaves an existing table untouched on repeated calls; amount is stored
            // as TEXT.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (id TEXT," +
                    "last_updated TEXT," +
                    "is_synced INTEGER, " +
                    "source_id TEXT," +
                    "recipe_id TEXT," +
                    "amount TEXT," +
                    "display_unit_id TEXT" +
                    ");")

        }

        override fun columns(): MutableSet<String> {
            val cols = super.columns()
            cols.add("source_id")
            return cols
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            // getJSONArray throws JSONException when the snapshot lacks this key.
            return snapshot.getJSONArray("recipeIngredientRecipes")
        }

        override fun factory(jsonObject: JSONObject): SubRecipe {
            return SubRecipe(jsonObject)
        }

        override fun factory(cursor: Cursor): SubRecipe {
            return SubRecipe(cursor)
        }
    }

    constructor(cursor: Cursor) : super(cursor) {
        // getColumnIndex gives -1 when source_id is absent from the cursor, and getString then
        // fails.
        this.sourceRecipeID = cursor.getString(cursor.getColumnIndex("source_id"))
    }

    constructor(jsonObject: JSONObject): super(jsonObject) {
        this.sourceRecipeID = jsonObject.getString("sourceId")
        // Set after super(jsonObject), so the containing recipe id comes from destinationId.
        this.recipeID = jsonObject.getString("destinationId")
    }
}
