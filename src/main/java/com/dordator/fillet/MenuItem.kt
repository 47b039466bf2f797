/*
 * Models a menu item with a price, an optional special price, notes, and sets of ingredient and
 * recipe components, and converts it between SQLite rows, JSON objects and an in-memory map keyed
 * by id. Food cost is the sum of the components' costs. The formatted cost and profit strings
 * divide by price to get a percentage and fall back to a not-available string when an input is
 * missing or zero. The companion object supplies the table name, schema, column list and factories
 * that the NameableHelper base uses to build instances from cursors and JSON.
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

import common.NutritionFacts

class MenuItem : NameableEntity, FoodCost {
    /**
     * Null means the item has no price; profit and both percentage strings depend on it.
     */
    internal var price: BigDecimal? = null

    private var specialPrice: BigDecimal? = null
    private var isOnSpecial: Boolean = false

    /**
     * None of the constructors here fills the component sets; they start empty.
     */
    val ingredients = mutableSetOf<MenuItemIngredient>()
    val recipes = mutableSetOf<MenuItemRecipe>()

    private var notes: String? = null

    override fun toString(): String {
        return "$name Price: $price Special: $specialPrice OnSpecial: $isOnSpecial"
    }

    override fun getCompanion(): EntityHelper<out Entity>
        = Companion

    override fun childRelationships(): Set<MenuItemComponent> = ingredients + recipes

    constructor(id: String,
                notes: String?,
                price: BigDecimal?,
                specialPrice: BigDecimal?,
                isOnSpecial: Boolean,
                name: String,
                lastUpdated: Timestamp): super(id, name, lastUpdated) {
        this.price = price
        this.specialPrice = specialPrice
        this.isOnSpecial = isOnSpecial
        this.notes = notes
    }

    constructor(cursor: Cursor) : super(cursor) {
        price = cursor.getOptBigDecimal("price")
        specialPrice = cursor.getOptBigDecimal("special_price")
        // Stored as an integer flag, and only exactly 1 reads as true.
        isOnSpecial = cursor.getInt(cursor.getColumnIndex("is_on_special")) == 1
        notes = cursor.getOptString("notes")
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        val price = jsonObject.optBigDecimal("price")
        // A zero or negative price from JSON becomes null, so the item reads as unpriced; the
        // special price gets no such check.
        this.price = if (price != null && price.isGreaterThanZero()) price else null
        specialPrice = jsonObject.optBigDecimal("specialPrice")
        isOnSpecial = jsonObject.optBoolean("isOnSpecial")
        notes = jsonObject.validStringOrNull("notes")
    }

    /**
     * Defaults for a newly created item: a placeholder name from resources, with no price, special
     * price or notes.
     */
    constructor(context: Context): super(context.resources.getString(R.string.new_menu_item_name)) {
        price = null
        specialPrice = null
        isOnSpecial = false
        notes = null
    }

    override fun contentValues(): ContentValues {
        val contentValues = super.contentValues()
        contentValues.put("price", price)
        contentValues.put("special_price", specialPrice)
        contentValues.put("is_on_special", isOnSpecial)
        contentValues.put("notes", notes)
        return contentValues
    }

    /**
     * Rebuilt on each access as the union of both sets, so changes to either set show up at once.
     */
    val components: Set<MenuItemComponent>
        get() = ingredients + recipes

    fun hasComponents(): Boolean {
        return components.isNotEmpty()
    }

    /**
     * The ingredients of this item and of its recipes, each once.
     */
    fun getIngredientInstances(): Set<Ingredient> =
        ingredients.mapNotNull { it.ingredient }.toSet() + recipes.flatMap { it.recipe?.getIngredientInstances() ?: setOf() }

    /**
     * Checks only direct ingredients, not those reached through recipes; true if at least one has
     * nutrition data.
     */
    fun hasNutritionData(): Boolean = ingredients.any { it.ingredient?.hasNutritionData() == true }

    fun getNutritionFacts(): NutritionFacts = NutritionFacts(ingredients)

    /**
     * Starts at zero and adds each component's cost, and a single unknown cost makes the whole
     * total null. Example: components costing 1.50 and 2.25 give 3.75, but 1.50 and null give
     * null. With no components the total stays zero.
     */
    override fun foodCost(): BigDecimal? {
        var totalFoodCost: BigDecimal? = BigDecimal.ZERO
        for (component in components) {
            val foodCost = component.foodCost()
            if (foodCost != null) {
                totalFoodCost = totalFoodCost?.add(foodCost)
            } else {
                totalFoodCost = null
                break
            }
        }
        return totalFoodCost
    }

    /**
     * Price minus food cost, or null when either is unknown; for example, a price of 10.00 with a
     * food cost of 3.75 gives 6.25.
     */
    private fun profit(): BigDecimal? {
        val price = price
        if (price != null) {
            val foodCost = foodCost()
            if (foodCost != null) {
                return price.subtract(foodCost)
            }
        }
        return null
    }

    /**
     * Formats profit as currency, followed by profit divided by price as a percentage; for
     * example, 6.25 over 10.00 is 0.625 before percent formatting. A missing profit or price gives
     * the not-available string.
     */
    fun formattedProfit(resources: Resources): String {
        val profit = profit()
        return if (profit != null && price != null) {
            val percentFormat = NumberFormat.getPercentInstance()
            // TODO: ensure that a price of 0 warrants an N/A for food cost %?
            val divisor = price!!.takeIf { it.isGreaterThanZero() } ?: return resources.getString(R.string.not_available)
            val foodCostPercent = safeDivide(profit, divisor)
            resources.getString(R.string.food_cost_and_percent, NumberFormat.getCurrencyInstance().format(profit), percentFormat.format(foodCostPercent))
        } else {
            resources.getString(R.string.not_available)
        }
    }

    /**
     * Falls back in layers: an unknown or zero cost gives not-available, and a positive cost with
     * no positive price gives the currency alone. Otherwise the cost divided by price is added;
     * for example, 3.75 over 10.00 is 0.375, formatted as a percent.
     */
    fun formattedFoodCost(resources: Resources): String {
        val foodCost = foodCost()
        return if (foodCost != null) {
            if (foodCost.isGreaterThanZero()) {
                val currencyFormat = NumberFormat.getCurrencyInstance()
                val currency = currencyFormat.format(foodCost)
                if (price != null) {
                    val percentFormat = NumberFormat.getPercentInstance()
                    val divisor = price!!.takeIf { it.isGreaterThanZero() }
                    if (divisor != null) {
                        val foodCostPercent = safeDivide(foodCost, divisor)
                        val yesItHasAPrice = resources.getString(R.string.food_cost_and_percent, currency, percentFormat.format(foodCostPercent))
                        if (yesItHasAPrice != null) {
                            yesItHasAPrice
                        } else currency
                    } else currency
                } else {
                    currency
                }
            } else {
                // Food cost was calculated to be $0.00, if the object has components
                // then food cost must be "not available" - the price might not be 0%.
                resources.getString(R.string.not_available)
            }
        } else {
            resources.getString(R.string.not_available)
        }
    }

    /**
     * Components are written as nested arrays, while the JSON constructor reads only the scalar
     * fields back; putOpt leaves out notes when they are null.
     */
    override fun serialize(): JSONObject {
        val jsonObject =  super.serialize()
        jsonObject.putBigDecimal("price", price)
        jsonObject.putBigDecimal("specialPrice", specialPrice)
        jsonObject.put("isOnSpecial", isOnSpecial)
        jsonObject.put("ingredients", serialize(ingredients))
        jsonObject.put("recipes", serialize(recipes))
        jsonObject.putOpt("notes", notes)
        return jsonObject
    }

    /**
     * Stores this instance in the shared instances map under its id, replacing any earlier entry
     * with the same id.
     */
    override fun addToMemory() {
        instances.put(id, this)
    }

    companion object: NameableHelper<MenuItem>(
            tableName = "menu_item",
            tag = "MenuItem"
    ) {
        /**
         * Remote snapshots hold menu items in the menuItems array; getJSONArray throws if that key
         * is missing.
         */
        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("menuItems")
        }

        override fun factory(jsonObject: JSONObject): MenuItem {
            return MenuItem(jsonObject)
        }

        override fun factory(cursor: Cursor): MenuItem {
            return MenuItem(cursor)
        }

        /**
         * Prices are stored in TEXT columns, and these column names must match columns(),
         * contentValues and the cursor constructor.
         */
        override fun createTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (" +
                    "id TEXT, " +
                    "last_updated TEXT, " +
                    "is_synced INTEGER, " +
                    "name TEXT, " +
                    "price TEXT, " +
                    "special_price TEXT, " +
                    "is_on_special INTEGER, " +
                    "notes TEXT);")
        }

        /**
         * Adds this table's own columns to those from the base helper; keep in step with
         * createTable.
         */
        override fun columns(): MutableSet<String> {
            val columns = super.columns()
            columns.add("price")
            columns.add("special_price")
            columns.add("is_on_special")
            columns.add("notes")
            return columns
        }
    }
}
