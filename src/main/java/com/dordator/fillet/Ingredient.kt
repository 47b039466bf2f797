/*
 * Models an ingredient that is stored in a SQLite table, read back from cursors, built from remote
 * JSON and written out as JSON. The companion object supplies the table schema, the column set,
 * the factories and the snapshot array, while the constructors and contentValues/serialize read
 * and write the same fields under snake_case column names and camelCase JSON keys. Density comes
 * from a stored value or, failing that, is derived from the ingredient's abstract units. The
 * pricing methods compare vendor costs per one base unit to choose the cheapest display price, and
 * getSuggestedUnit reuses that choice.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import java.text.NumberFormat
import org.json.JSONArray
import org.json.JSONObject

class Ingredient: NameableEntity {
    override fun getCompanion(): EntityHelper<out Entity>
        = Ingredient

    /**
     * Returns the union of four sets. recipes is not stored on the instance: it is recomputed from
     * RecipeIngredient.instances on every call.
     */
    override fun childRelationships(): Set<Entity> {
        return units + prices + recipes + inventory
    }

    companion object: NameableHelper<Ingredient>("ingredient", "Ingredient") {

        /**
         * Extends the parent's column set. Each name added here must match a column in createTable
         * and a key written by contentValues.
         */
        override fun columns(): MutableSet<String> {
            val columns = super.columns()
            columns.add("density")
            columns.add("density_display_amount")
            columns.add("density_mass_display_unit")
            columns.add("density_volume_display_unit")
            columns.add("notes")
            columns.add("upc")
            columns.add("default_unit")
            columns.add("groups")
            columns.add("edible_portion")
            columns.addAll(nutritionColumns)
            return columns
        }
        
        override fun factory(jsonObject: JSONObject): Ingredient {
            return Ingredient(jsonObject)
        }

        override fun factory(cursor: Cursor): Ingredient {
            return Ingredient(cursor)
        }

        /**
         * CREATE TABLE IF NOT EXISTS leaves an existing older table unchanged, which is why
         * addNutritionColumns exists. The nutrition columns are appended as "nutrition_sample_size
         * TEXT,energy TEXT,…" after the comma that ends the edible_portion entry.
         */
        override fun createTable(db: SQLiteDatabase) {
            val q = "CREATE TABLE IF NOT EXISTS " + tableName + " (" +
                    "id TEXT," +
                    "last_updated TEXT," +
                    "is_synced INTEGER, " +
                    "name TEXT," +
                    "density TEXT," +
                    "density_display_amount TEXT," +
                    "density_mass_display_unit TEXT," +
                    "density_volume_display_unit," +
                    "notes TEXT," +
                    "upc TEXT," +
                    "default_unit TEXT," +
                    "groups TEXT," +
                    "edible_portion TEXT," +
                    nutritionColumns.joinToString(",") { "$it TEXT" } +
                    ");"
            db.execSQL(q)
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("ingredients")
        }

        /**
         * The columns of the nutrition fields.
         */
        private val nutritionColumns = listOf("nutrition_sample_size", "energy", "protein", "fat", "carbohydrates", "fiber", "sodium")

        /**
         * Adds the nutrition columns that an ingredient table made before version 11 lacks.
         */
        fun addNutritionColumns(db: SQLiteDatabase) {
            // A LIMIT 0 query returns no rows, but the cursor still reports the table's column
            // names; use closes the cursor afterwards.
            val existing = db.rawQuery("SELECT * FROM $tableName LIMIT 0", null).use { it.columnNames.toSet() }
            // The set difference adds only the missing columns, so repeated calls are harmless.
            // For example, a table that already has energy and protein gets five ALTER statements,
            // and a second call gets none.
            for (column in nutritionColumns - existing) db.execSQL("ALTER TABLE $tableName ADD COLUMN $column TEXT")
        }

    }

    /**
     * A new ingredient starts with a localized placeholder name and with every optional field
     * null.
     */
    constructor(context: Context): super(context.resources.getString(R.string.new_ingredient_name)) {}

    /**
     * This constructor sets no nutrition fields, so all of them stay null.
     */
    constructor(id: String, name: String, notes: String?,
                upc: String?, density: BigDecimal?,
                densityDisplayAmount: BigDecimal?,
                ediblePortion: BigDecimal?,
                densityMassDisplayUnitID: String?,
                densityVolumeDisplayUnitID: String?,
                defaultUnitID: String?, groups: String?, lastUpdated: Timestamp)
            : super(id=id, name=name, lastUpdated=lastUpdated) {
        this.notes = notes
        this.upc = upc
        this._density = density
        this.ediblePortion = ediblePortion
        this.densityDisplayAmount = densityDisplayAmount
        this.densityMassDisplayUnitID = densityMassDisplayUnitID
        this.densityVolumeDisplayUnitID = densityVolumeDisplayUnitID
        this.defaultUnitID = defaultUnitID
        this.groups = groups
    }

    /**
     * Column names here mirror the keys that contentValues writes, so a row saved by contentValues
     * reads back into the same fields.
     */
    constructor(cursor: Cursor): super(cursor) {
        this.notes = cursor.getOptString("notes")
        this.upc = cursor.getOptString("upc")
        this._density = cursor.getOptBigDecimal("density")
        this.densityDisplayAmount = cursor.getOptBigDecimal("density_display_amount")
        this.densityMassDisplayUnitID = cursor.getOptString("density_mass_display_unit")
        this.densityVolumeDisplayUnitID = cursor.getOptString("density_volume_display_unit")
        this.ediblePortion = cursor.getOptBigDecimal("edible_portion")
        this.defaultUnitID = cursor.getOptString("default_unit")
        this.groups = cursor.getOptString("groups")
        this.nutritionSampleSize = cursor.getOptBigDecimal("nutrition_sample_size")
        this.energy = cursor.getOptBigDecimal("energy")
        this.protein = cursor.getOptBigDecimal("protein")
        this.fat = cursor.getOptBigDecimal("fat")
        this.carbohydrates = cursor.getOptBigDecimal("carbohydrates")
        this.fiber = cursor.getOptBigDecimal("fiber")
        this.sodium = cursor.getOptBigDecimal("sodium")
    }

    /**
     * JSON keys are camelCase, unlike the snake_case column names used for cursors.
     */
    constructor(jsonObject: JSONObject): super(jsonObject) {
        this.notes = jsonObject.validStringOrNull("notes")
        this.upc = jsonObject.validStringOrNull("upc")
        this._density = jsonObject.optBigDecimal("density")
        this.densityDisplayAmount = jsonObject.optBigDecimal("densityDisplayAmount")
        this.densityMassDisplayUnitID = jsonObject.validStringOrNull("densityMassDisplayUnitId")
        this.densityVolumeDisplayUnitID = jsonObject.validStringOrNull("densityVolumeDisplayUnitId")
        this.ediblePortion = jsonObject.optBigDecimal("ediblePortion")
        this.defaultUnitID = jsonObject.validStringOrNull("defaultUnitId")
        this.groups = jsonObject.validStringOrNull("groups")
        this.nutritionSampleSize = jsonObject.optBigDecimal("nutritionSampleSize")
        this.energy = jsonObject.optBigDecimal("energy")
        this.protein = jsonObject.optBigDecimal("protein")
        this.fat = jsonObject.optBigDecimal("fat")
        this.carbohydrates = jsonObject.optBigDecimal("carbohydrates")
        this.fiber = jsonObject.optBigDecimal("fiber")
        this.sodium = jsonObject.optBigDecimal("sodium")
    }

    /**
     * Writes _density rather than the density getter, so a density derived from units is never
     * persisted.
     */
    override fun contentValues(): ContentValues {
        val cv = super.contentValues()
        cv.put("density", this._density)
        cv.put("density_display_amount", this.densityDisplayAmount)
        cv.put("density_mass_display_unit", this.densityMassDisplayUnitID)
        cv.put("density_volume_display_unit", this.densityVolumeDisplayUnitID)
        cv.put("notes", this.notes)
        cv.put("upc", this.upc)
        cv.put("default_unit", this.defaultUnitID)
        cv.put("groups", this.groups)
        cv.put("edible_portion", this.ediblePortion)
        cv.put("nutrition_sample_size", this.nutritionSampleSize)
        cv.put("energy", this.energy)
        cv.put("protein", this.protein)
        cv.put("fat", this.fat)
        cv.put("carbohydrates", this.carbohydrates)
        cv.put("fiber", this.fiber)
        cv.put("sodium", this.sodium)
        return cv
    }

    /**
     * Holds only an explicitly set density. The density property falls back to derivation when
     * this is null.
     */
    private var _density: BigDecimal? = null
    internal var ediblePortion: BigDecimal? = null
    val units = mutableSetOf<IngredientUnit>()
    val prices = mutableSetOf<VendorIngredient>()
    val menuItems = mutableSetOf<MenuItemIngredient>()
    val inventory = mutableSetOf<Inventory>()
    private var defaultUnitID: String? = null
    /**
     * Resolves the unit on each call through Unit.getUnit; a null id gives null.
     */
    fun getDefaultUnit(): Unit? {
        return this.defaultUnitID?.let { Unit.getUnit(it) }
    }
    /**
     * The suggested unit is the display unit of whichever vendor findLowestDisplayPrice picks, or
     * null when it picks none.
     */
    fun getSuggestedUnit(): Unit? {
        val price = findLowestDisplayPrice()
        return price?.displayUnit
    }
    private var notes: String? = null
    private var upc: String? = null

    /**
     * Nutrition values per 100 g (energy in kcal, sodium in mg, the others in g), and the sample
     * size in g that they were entered for.
     */
    var nutritionSampleSize: BigDecimal? = null
    var energy: BigDecimal? = null
    var protein: BigDecimal? = null
    var fat: BigDecimal? = null
    var carbohydrates: BigDecimal? = null
    var fiber: BigDecimal? = null
    var sodium: BigDecimal? = null

    /**
     * nutritionSampleSize is left out of this check, so a sample size alone does not count as
     * nutrition data.
     */
    fun hasNutritionData(): Boolean =
        listOf(energy, protein, fat, carbohydrates, fiber, sodium).any { it != null }

    /**
     * An explicit value wins; otherwise the first unit that can derive a density supplies it.
     * Setting null turns derivation back on.
     */
    internal var density: BigDecimal?
        get() {
            val _density = this._density
            if (_density != null) {
                return _density
            }
            return deriveDensityFromAbstractUnits()
        }
        set(value) {
            this._density = value
        }

    internal var densityDisplayAmount: BigDecimal?
        = null

    internal var densityMassDisplayUnitID: String?
        = null
    val densityMassDisplayUnit: Unit?
        get() {
            val densityMassDisplayUnitID = this.densityMassDisplayUnitID
            if (densityMassDisplayUnitID != null) {
                return Unit.getUnit(densityMassDisplayUnitID)
            } else {
                return null
            }
        }

    internal var densityVolumeDisplayUnitID: String?
        = null
    val densityVolumeDisplayUnit: Unit?
        get() {
            val densityVolumeDisplayUnitID = this.densityVolumeDisplayUnitID
            if (densityVolumeDisplayUnitID != null) {
                return Unit.getUnit(densityVolumeDisplayUnitID)
            } else {
                return null
            }
        }

    private var groups: String? = null

    val recipes: Set<RecipeIngredient>
        get() {
            // Scans every RecipeIngredient instance on each access and returns a new set, so the
            // cost grows with the total number of recipe ingredients.
            return RecipeIngredient.instances.filter { it.value.ingredient == this }.values.toSet()
        }

    fun newAbstractUnit(name: String): IngredientUnit {
        return IngredientUnit(id, name)
    }

    /**
     * When no edible portion is set, the whole amount counts as edible (factor 1).
     */
    fun implicitEdiblePortion(): BigDecimal {
        var ep = ediblePortion
        if (ep == null) {
            ep = BigDecimal.ONE
        }

        return ep
    }

    /**
     * units is a mutableSetOf, which iterates in insertion order, so the earliest added unit that
     * yields a density wins. The return inside the inline forEach exits this method, not just the
     * lambda.
     */
    private fun deriveDensityFromAbstractUnits(): BigDecimal? {
        units.forEach { unit ->
            unit.deriveDensity()?.let { return it }
        }
        return null
    }

    private val abstractPrices: List<VendorIngredient>
        get() = prices.filter { it.displayUnit is AbstractUnit }

    /**
     * Compares the cost of one of the given unit across all prices and skips vendors whose cost is
     * null. The comparison is strictly less-than, so on a tie the earlier vendor is kept. For
     * example, costs 2.50, 1.75 and null select the second vendor.
     */
    fun findLowestPrice(unit: Unit): VendorIngredient? {
        var compareVendor: VendorIngredient? = null
        var compareCost: BigDecimal = BigDecimal.ZERO
        prices.forEach { vendor ->
            val cost = vendor.cost(BigDecimal.ONE, unit)
            if (cost != null && ((compareVendor == null) || (cost.compareTo(compareCost) == -1))) {
                compareVendor = vendor
                compareCost = cost
            }
        }
        return compareVendor
    }

    private fun findLowestMassPrice(): VendorIngredient? {
        return findLowestPrice(StandardUnit.baseUnitOfMass)
    }

    private fun findLowestVolumePrice(): VendorIngredient? {
        return findLowestPrice(StandardUnit.baseUnitOfVolume)
    }

    /**
     * Starts from the cheapest price per base volume and per base mass, then folds in
     * abstract-unit prices whose unit converts to mass or volume.
     */
    fun findLowestDisplayPrice(): VendorIngredient? {
        var lowestVolumePrice = findLowestVolumePrice()
        var lowestMassPrice = findLowestMassPrice()

        val lowestAbstractPrices = linkedMapOf<String, VendorIngredient>()

        // Abstract units with no known mass or volume only count when nothing else is priced
        abstractPrices.filter {
            val unit = it.displayUnit as AbstractUnit
            if ((unit.mass == null) && (unit.volume == null)) {
                return@filter ((lowestVolumePrice == null) && (lowestMassPrice == null))
            } else {
                return@filter true
            }
        }.forEach { vendor ->
            val existingLowest = lowestAbstractPrices.get(vendor.id)
            if ((existingLowest == null) || (existingLowest.price.compareTo(vendor.price) == 1)) {
                lowestAbstractPrices.put(vendor.id, vendor)
            }

            val unit = vendor.displayUnit as AbstractUnit
            vendor.let {
                unit.mass?.let {
                    val compareCost =
                        vendor.cost(BigDecimal.ONE, StandardUnit.baseUnitOfMass)
                    // An abstract unit with a known mass can still be compared per base mass; it
                    // replaces the current best only if strictly cheaper.
                    if ((compareCost != null) && ((lowestMassPrice == null) || compareCost.compareTo(lowestMassPrice?.cost(BigDecimal.ONE, StandardUnit.baseUnitOfMass)) == -1)) {
                        lowestMassPrice = vendor
                    }
                }
                unit.volume?.let {
                    val compareCost =
                        vendor.cost(BigDecimal.ONE, StandardUnit.baseUnitOfVolume)
                    if ((compareCost != null) && ((lowestVolumePrice == null) || compareCost.compareTo(lowestVolumePrice?.cost(BigDecimal.ONE, StandardUnit.baseUnitOfVolume)) == -1)) {
                        lowestVolumePrice = vendor
                    }
                }
            }
        }

        // Preference order is mass price, then volume price, then the first abstract entry in
        // insertion order; null when nothing is priced.
        return if (lowestMassPrice != null) {
            lowestMassPrice
        } else if (lowestVolumePrice != null) {
            lowestVolumePrice
        } else if (lowestAbstractPrices.count() > 0) {
            lowestAbstractPrices.values.firstOrNull()
        } else {
            null
        }
    }

    /**
     * Writes the stored _density, not a derived one. The display and default units are written as
     * nested objects produced by each unit's own serialize.
     */
    override fun serialize(): JSONObject {
        val data = super.serialize()
        data.putBigDecimal("ediblePortion", this.ediblePortion)

        data.putOpt("notes", this.notes)
        data.putOpt("upc", this.upc)
        data.putBigDecimal("density", this._density)
        data.putBigDecimal("densityDisplayAmount", this.densityDisplayAmount)

        val groups = this.groups
        // groups must hold JSON array text, because the JSONArray constructor throws JSONException
        // on anything else.
        data.putOpt("groups", if (groups != null) JSONArray(groups) else null)
        data.putOpt("densityMassDisplayUnit", this.densityMassDisplayUnit?.serialize())
        data.putOpt("densityVolumeDisplayUnit", this.densityVolumeDisplayUnit?.serialize())

        data.putOpt("defaultUnit", this.getDefaultUnit()?.serialize())
        data.putBigDecimal("nutritionSampleSize", this.nutritionSampleSize)
        data.putBigDecimal("energy", this.energy)
        data.putBigDecimal("protein", this.protein)
        data.putBigDecimal("fat", this.fat)
        data.putBigDecimal("carbohydrates", this.carbohydrates)
        data.putBigDecimal("fiber", this.fiber)
        data.putBigDecimal("sodium", this.sodium)
        return data
    }

    /**
     * Registers this instance under its id; an instance already registered with the same id is
     * replaced.
     */
    override fun addToMemory() {
        instances.put(id, this)
    }

    fun formattedImplicitEdiblePortion(): String {
        // Uses the implicit value, so an unset portion shows as a full percentage; for example,
        // 0.85 formats as "85%" in a US locale.
        return NumberFormat.getPercentInstance().format(implicitEdiblePortion())
    }

    /**
     * Returns null unless the density (stored or derived), both display units and the display
     * amount are all present. The mass amount is the display amount divided by the mass unit's
     * amount, and the volume amount is the display amount divided by the density, then by the
     * volume unit's amount. For example, display amount 500, density 0.5, mass unit amount 1 and
     * volume unit amount 1000 give 500 and 1.
     */
    fun formattedDensity(context: Context): String?
    {
        var result: String? = null
        val density = this.density
        if (density != null) {
            val densityMassDisplayUnit = this.densityMassDisplayUnit
            if (densityMassDisplayUnit != null) {
                val densityVolumeDisplayUnit = this.densityVolumeDisplayUnit
                if (densityVolumeDisplayUnit != null) {
                    val densityDisplayAmount = this.densityDisplayAmount
                    if (densityDisplayAmount != null) {
                        val massDisplayAmt = safeDivide(densityDisplayAmount, densityMassDisplayUnit.amount)
                        val volumeDisplayAmt = safeDivide(safeDivide(densityDisplayAmount, density), densityVolumeDisplayUnit.amount)

                        val nfInstance = NumberFormat.getNumberInstance()
                        result = context.getString(R.string.density_summary, nfInstance.format(massDisplayAmt), densityMassDisplayUnit.name, nfInstance.format(volumeDisplayAmt), densityVolumeDisplayUnit.name)
                    }
                }
            }
        }
        return result
    }
}
