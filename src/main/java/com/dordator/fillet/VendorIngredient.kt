/*
 * Holds one vendor's price for one ingredient, stored as a per-unit price next to the amount and
 * unit it is shown in, and moves it between SQLite rows, JSON objects and the in-memory
 * registries. Rows are written through contentValues and read back through the Cursor constructor.
 * The companion's createTable and columns use the same column names. JSON goes out through
 * serialize and comes back through the JSONObject constructor. addToMemory puts the item in the
 * companion's instances map and in the price sets of its ingredient and vendor, and
 * removeFromMemory takes it out again. displayPrice and priceFromDisplayPrice convert between the
 * stored price and the price of the display amount, using the display unit's amount.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sorts by ingredient name, ignoring case. An item without an ingredient name sorts before one
 * with a name, and two without names compare as equal.
 */
class VendorIngredient : Entity, IngredientRelationship, UnitRelationship, Comparable<VendorIngredient> {
    override fun compareTo(other: VendorIngredient): Int {
        var ret : Int? = null
        other.ingredient?.name?.let { otherName ->
            ingredient?.name?.let {name ->
                ret  = name.compareTo(otherName, ignoreCase = true)
            }
        }
        // ret stays null unless both names are present, so this fallback is reached only when at
        // least one name is missing.
        return ret ?: compareValues(ingredient?.name, other.ingredient?.name)
    }

    internal var vendorID: String = ""
    override var ingredientID: String = ""
    /**
     * Has no initializer, so every constructor must assign it. It is the display price divided by
     * displayAmount times the display unit's amount: a display price of 10 for 2 units of amount
     * 500 stores 10 / 1000 = 0.01.
     */
    internal var price: BigDecimal
    internal var displayAmount: BigDecimal
    override var displayUnitID: String = ""
    override fun childRelationships(): Set<Entity> = emptySet()

    /**
     * Returns null when no display unit is resolved, so callers must handle a missing label.
     */
    internal fun formattedDisplayAmount(resources: Resources): String? =
            displayUnit?.let {
                resources.getString(R.string.formatted_display_amount, displayAmount, it.name)
            }

    override fun contentValues(): ContentValues =
            super.contentValues().apply {
                put("price", price)
                put("vendor_id", vendorID)
                put("ingredient_id", ingredientID)
                put("display_amount", displayAmount)
                put("display_unit_id", displayUnitID)
            }

    constructor(
            vendor: String,
            ingredient: String,
            price: BigDecimal,
            isDisplayPrice: Boolean = false,
            displayAmount: BigDecimal,
            displayUnit: String) :
            super() {
        vendorID = vendor
        ingredientID = ingredient
        this.displayAmount = displayAmount
        displayUnitID = displayUnit

        // priceFromDisplayPrice reads displayAmount and the display unit, so the assignments above
        // must run first. If the unit cannot be resolved, the given price is kept as the stored
        // price without conversion.
        this.price = if (isDisplayPrice) {
            priceFromDisplayPrice(price) ?: price
        } else {
            price
        }
    }
    override fun serialize() : JSONObject =
            super.serialize().apply {
                putBigDecimal("price", price)
                put("vendorId", vendorID)
                put("ingredientId", ingredientID)
                putBigDecimal("displayAmount", displayAmount)
                // The nested unit object is written only when the unit resolves, while
                // displayUnitId is always written.
                displayUnit?.let {
                    putOpt("displayUnit", it.serialize())
                }
                put("displayUnitId", displayUnitID)
            }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // These fields are checked before any parsing, so an incomplete object fails here with the
        // entity id in the message.
        if (jsonObject.isNull("displayAmount") ||
                jsonObject.isNull("displayUnitId") ||
                jsonObject.isNull("price")) {
            throw Exception("price $id is missing amount")
        }

        // Prices and amounts are parsed from strings, which keeps their exact decimal digits.
        price = BigDecimal(jsonObject.getString("price"))
        vendorID = jsonObject.getString("vendorId")
        ingredientID = jsonObject.getString("ingredientId")
        displayAmount = BigDecimal(jsonObject.getString("displayAmount"))
        displayUnitID = jsonObject.getString("displayUnitId")
    }

    constructor(cursor: Cursor) : super(cursor) {
        price = BigDecimal(cursor.getString(cursor.getColumnIndex("price")))
        vendorID = cursor.getString(cursor.getColumnIndex("vendor_id"))
        ingredientID = cursor.getString(cursor.getColumnIndex("ingredient_id"))
        val bigDecimalStringTuple = cursor.getBigDecimalStringTuple("display_amount", "display_unit_id")
        displayAmount = bigDecimalStringTuple.first
        displayUnitID = bigDecimalStringTuple.second
    }

    override fun toString() =
            "${NumberFormat.getCurrencyInstance().format(displayPrice)} / ${NumberFormat.getInstance().format(displayAmount)} ${displayUnit?.name}"

    // MARK: - Computed relationships

    var vendor: Vendor?
        get() = Vendor.instances[vendorID]
        set(vendor) {
            // Passing null leaves the current vendorID unchanged.
            vendor?.let {
                vendorID = vendor.id
            }
        }

    /**
     * Multiplies price by amount and then by the factor that converts the given unit into the
     * display unit, passing the ingredient's density along. With price 0.01, amount 3 and factor
     * 500, the cost is 15. Returns null when the ingredient, the display unit or the conversion is
     * missing.
     */
    fun cost(amount: BigDecimal, unit: Unit) : BigDecimal? {
        if (ingredient == null || displayUnit == null) { return null }
        unit.conversionFactor(displayUnit!!, ingredient!!.density)?.let {conversionFactor ->
            return safeMultiply(price, amount)
                    .let { safeMultiply(it, conversionFactor) }
        }

        return null
    }

    // Converts a price for the display amount into the stored per-unit price
    private fun priceFromDisplayPrice(displayPrice: BigDecimal) : BigDecimal? =
        displayUnit?.let {
            safeDivide(displayPrice, safeMultiply(displayAmount, it.amount))
        }

    var displayPrice: BigDecimal?
        get() : BigDecimal? = displayUnit?.let {safeMultiply(safeMultiply(price, displayAmount), it.amount)}
        set(displayPrice) {
            // A null value, or a display unit that cannot be resolved, leaves the stored price
            // untouched.
            displayPrice?.let {
                priceFromDisplayPrice(it)?.let {dbPrice ->
                    price = dbPrice
                }
            }
        }

    override fun addToMemory() {
        // Registers the item under its id before linking it to the ingredient's and vendor's price
        // sets.
        Companion.instances[id] = this

        ingredient?.prices?.add(this)
        vendor?.prices?.add(this)
    }

    override fun removeFromMemory() {
        super.removeFromMemory()

        // The ingredient and vendor are looked up by their current ids, so those ids must not
        // change between adding and removing.
        ingredient?.prices?.remove(this)
        vendor?.prices?.remove(this)
    }

    // MARK - Companion object

    override fun getCompanion() = VendorIngredient.Companion

    companion object : EntityHelper<VendorIngredient>("vendor_ingredient", "VendorIngredient") {
        override fun factory(jsonObject: JSONObject) = VendorIngredient(jsonObject)
        override fun factory(cursor: Cursor) = VendorIngredient(cursor)

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray =
            snapshot.getJSONArray("vendorIngredients")

        override fun createTable(db: SQLiteDatabase) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is. The numeric columns
            // are TEXT so that BigDecimal values round-trip as strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (" +
                    "id TEXT," +
                    "last_updated TEXT," +
                    "is_synced INTEGER, " +
                    "price TEXT," +
                    "vendor_id TEXT," +
                    "ingredient_id TEXT," +
                    "display_amount TEXT," +
                    "display_unit_id TEXT);")
        }

        /**
         * These names must match the keys in contentValues and the columns in createTable.
         */
        override fun columns() = super.columns().apply {
            add("price")
            add("vendor_id")
            add("ingredient_id")
            add("display_amount")
            add("display_unit_id")
        }
    }
}
