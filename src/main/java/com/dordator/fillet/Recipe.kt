/*
 * Models a recipe whose yield is an amount in a display unit, stored in the SQLite table recipe
 * and in JSON. Its ingredients, sub-recipe links and units are found by scanning those classes'
 * in-memory instances maps for entries that point back at it. Cost flows upward: cost sums each
 * component's foodCost, the yield divides that sum into a per-unit cost, and foodCostForYield
 * scales it by a unit conversion. recipesThatContainRecipe walks sub-recipe links upward so that
 * allowedAsSubRecipeOf can refuse nesting that would form a loop.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONObject

class Recipe : NameableEntity, DisplayAmountable {

    override var displayUnitID: String
    override var amount: BigDecimal // yield representated in the displayUnit
    /**
     * Held only in memory: neither contentValues nor serialize writes it.
     */
    val menuItems = mutableSetOf<MenuItemRecipe>()
    /**
     * Optional; stored in the notes column and left out of the JSON when null.
     */
    private var notes: String?

    override fun childRelationships(): Set<Entity> {
        // Everything linked to this recipe: its own components, the sub-recipe links in which it
        // is the source, and its units.
        return ingredients + subRecipes +
                this.containsIn + units
    }

    override fun getCompanion(): EntityHelper<out Entity>
        = Recipe

    companion object : NameableHelper<Recipe>(tableName = "recipe", tag = "Recipe") {
        override fun createTable(db: SQLiteDatabase) = db.execSQL("CREATE TABLE IF NOT EXISTS "
                + tableName + " (id TEXT, last_updated TEXT, is_synced INTEGER, name TEXT, notes TEXT, yield TEXT, yield_unit_id TEXT);")

        override fun columns(): MutableSet<String> {
            val columns = super.columns()
            with(columns) {
                add("notes")
                add("yield")
                add("yield_unit_id")
            }
            return columns
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("recipes")
        }

        override fun factory(cursor: Cursor): Recipe
                = Recipe(cursor)

        override fun factory(jsonObject: JSONObject): Recipe
                = Recipe(jsonObject)

    }

    // MARK: property getters
    val units: Set<RecipeUnit>
        get() {
            // Each of these getters scans the whole instances map on every access, so repeated
            // calls redo the work.
            return RecipeUnit.instances.filterValues { it.recipe == this }.values.toSet()
        }

    val ingredients: Set<RecipeIngredient>
        get() {
            return RecipeIngredient.instances.filterValues { it.recipe == this }.values.toSet()
        }

    val subRecipes: Set<SubRecipe>
        get() {
            return SubRecipe.instances.filterValues { it.recipe == this }.values.toSet()
        }

    val containsIn: Set<SubRecipe>
        get() {
            return SubRecipe.instances.filterValues { it.sourceRecipe == this }.values.toSet()
        }

    // MARK: constructors
    constructor(id: String,
                yieldAmount: BigDecimal,
                yieldUnitID: String,
                notes: String?,
                name: String,
                lastUpdated: Timestamp
    ) : super(id, name, lastUpdated) {
        this.notes = notes
        amount = yieldAmount
        this.displayUnitID = yieldUnitID
    }

    /**
     * A fresh recipe named from a string resource, yielding one of the standard mass display unit.
     */
    constructor(context: Context) : super(context.resources.getString(R.string.new_recipe_name)) {
        notes = null
        displayUnitID = StandardUnit.displayUnitOfMass.id
        amount = BigDecimal.ONE
    }

    constructor(cursor: Cursor) : super(cursor) {
        displayUnitID = cursor.getString(cursor.getColumnIndex("yield_unit_id"))
        // Yield is stored as text and parsed back into a BigDecimal so its exact value is kept.
        amount = BigDecimal(cursor.getString(cursor.getColumnIndex("yield")))
        notes = cursor.getOptString("notes")
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // isNull is also true for a missing key, so an absent or null yield or yieldUnitId rejects
        // the object.
        if (jsonObject.isNull("yield") || jsonObject.isNull("yieldUnitId")) {
            throw Exception("recipe ${id} is missing yield")
        }
        amount = BigDecimal(jsonObject.getString("yield"))
        displayUnitID = jsonObject.getString("yieldUnitId")
        notes = jsonObject.validStringOrNull("notes")

    }

    override fun contentValues() : ContentValues {
        val values = super.contentValues()
        values.put("notes", notes)
        values.put("yield", amount)
        values.put("yield_unit_id", displayUnitID)
        return values
    }

    // MARK: public interface
    fun getComponents(): Set<RecipeComponent> {
        return ingredients + subRecipes
    }

    /**
     * Here amount is the parameter, not the yield field. Example: cost 12 over a yield of 4 gives
     * 3 per unit, and asking for 2 of a base unit whose conversion factor is 1.5 gives 2 × 1.5 × 3
     * = 9. Null when there is no display unit, no positive cost or no conversion factor.
     */
    fun foodCostForYield(amount: BigDecimal, baseUnit: Unit): BigDecimal? {
        displayUnit?.let { unit ->
            foodCostPerBaseUnitOfYield()?.let { costPerUnit ->
                baseUnit.conversionFactor(unit)?.let {
                    return safeMultiply(safeMultiply(it, amount), costPerUnit)
                }
            }
        }
        return null
    }

    /**
     * Refuses nesting this recipe into itself or into any recipe it already contains, directly or
     * through other sub-recipes, since either would form a loop of sub-recipes.
     */
    fun allowedAsSubRecipeOf(destination: Recipe): Boolean {
        if (destination == this) {
            return false
        }
        if (this in recipesThatContainRecipe(destination)) {
            return false
        }
        return true
    }

    private fun foodCostPerBaseUnitOfYield(): BigDecimal? {
        cost()?.let { recipeCost ->
            if (! recipeCost.isGreaterThanZero()) {
                return null
            }
            return safeDivide(recipeCost, amount)
        }
        return null
    }

    /**
     * Sums the food cost of every ingredient and sub-recipe; one unknown component makes the whole
     * cost null, and a recipe with no components costs zero.
     */
    fun cost(): BigDecimal? {
        var total: BigDecimal? = BigDecimal.ZERO
        for (component in this.getComponents()) {
            // return null if there is no known cost
            val foodCost = component.foodCost()
            if (foodCost == null) {
                total = null
                break
            }
            total = total?.add(foodCost)
        }
        return total
    }

    /**
     * Agrees with cost(): true exactly when cost() would return a number, including zero for an
     * empty recipe.
     */
    fun foodCostCanBeCalculated(): Boolean {
        if (this.getComponents().isEmpty()) {
            return true
        }
        for (component in this.getComponents()) {
            if (component.foodCost() == null) {
                return false
            }
        }
        return true
    }

    fun realAmount(): BigDecimal {
        return amount
    }

    fun shouldShowCostPerDisplayUnitOfYield(): Boolean {
        // True when displayAmount is null or differs from one by compareTo, so 1.00 counts as one
        // and hides the per-unit cost.
        return displayAmount?.compareTo(BigDecimal.ONE) != 0
    }

    fun displayCostPerDisplayUnitOfYield(): BigDecimal? {
        val thecost = this.cost()
        if (thecost != null) {
            val amt = displayAmount
            if (amt != null) {
                return safeDivide(thecost, amt)
            }
        }
        return null
    }

    fun hasComponents(): Boolean {
        return this.getComponents().isNotEmpty()
    }

    /**
     * The ingredients of this recipe and of its sub-recipes, each once.
     */
    fun getIngredientInstances(): Set<Ingredient> =
        ingredients.mapNotNull { it.ingredient }.toSet() + subRecipes.flatMap { it.sourceRecipe.getIngredientInstances() }

    override fun serialize(): JSONObject {
        val json = super.serialize()
        json.putBigDecimal("yield", amount)

        // Written as a nested yieldUnit object, omitted when displayUnit is null, and as the
        // yieldUnitId string that the JSON constructor reads.
        displayUnit?.let {
            json.put("yieldUnit", it.serialize())
        }
        json.put("yieldUnitId", displayUnitID)
        json.put("ingredients", serialize(ingredients))
        json.put("subRecipes", serialize(subRecipes))
        json.putOpt("notes", notes)

        return json
    }

    fun newAbstractUnit(name: String): RecipeUnit {
        return RecipeUnit(this.id, name)
    }

    override fun addToMemory() {
        // Registers by id in the map that the detail screen and the other lookups read.
        Recipe.instances[this.id] = this
    }

    fun formattedYield(resources: Resources) : String? {
        val amt = this.displayAmount
        if (amt == null)
            return null
        val unit = displayUnit
        if (unit == null)
            return null
        val numberFormatter = NumberFormat.getNumberInstance()
        // Formats with the default locale, so 2.5 shows as 2,5 under a comma-decimal locale; null
        // when either displayAmount or displayUnit is missing.
        return resources.getString(R.string.recipe_yield, numberFormatter.format(amt), unit.name)
    }


}

/**
 * Returns every recipe that holds this one at any depth; a recipe reached by more than one path
 * appears more than once.
 */
fun recipesThatContainRecipe(recipe: Recipe): List<Recipe> {
    val containingRecipes = SubRecipe.instances.values.filter {
        it.sourceRecipe == recipe
    }.mapNotNull(RecipeComponent::recipe)
    // Direct containers first, then everything that contains them in turn
    return containingRecipes + containingRecipes.map { recipesThatContainRecipe(it) }.flatten()
}
