/*
 * Represents a unit of measure that belongs to one ingredient and is stored in the ingredient_unit
 * table. It extends AbstractUnit with an ingredient id that every construction path fills, from
 * the cursor column "ingredient_id", the JSON key "ingredientId" or an argument. contentValues and
 * serialize write it back under those same names. The companion supplies the schema, the column
 * set and the factories that build instances from database rows or from JSON. addToMemory and
 * removeFromMemory also add or remove the unit in its ingredient's units collection.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IngredientUnit: AbstractUnit, IngredientRelationship {
    /**
     * Each of the four constructors assigns this, so reading it after construction never throws.
     */
    override lateinit var ingredientID: String

    constructor(cursor: Cursor): super(cursor) {
        ingredientID = cursor.getString(cursor.getColumnIndex("ingredient_id"))
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject): super(jsonObject) {
        ingredientID = jsonObject.getString("ingredientId")
    }

    @Suppress("ConvertSecondaryConstructorToPrimary")
    constructor(id: String, name: String, ingredientID: String, lastUpdated: Timestamp,
                volume: BigDecimal?, volumeDisplayUnitID: String?,
                mass: BigDecimal?, massDisplayUnitID: String?): super(id, name, lastUpdated,
                    volume, volumeDisplayUnitID, mass, massDisplayUnitID) {
        this.ingredientID = ingredientID
    }

    /**
     * Null when no ingredient with ingredientID is in Ingredient.instances.
     */
    override val parentName: String?
        get() = ingredient?.name

    override fun contentValues(): ContentValues {
        return super.contentValues().apply {
            put("ingredient_id", ingredientID)
        }
    }

    @Throws(JSONException::class)
    override fun serialize(): JSONObject {
        return super.serialize().apply {
            put("ingredientId", ingredientID)
        }
    }

    override fun getCompanion(): EntityHelper<out Entity>
        = Companion
    override fun childRelationships(): Set<Entity> {
        return setOf()
    }

    constructor(ingredientID: String, name: String): super(name) {
        this.ingredientID = ingredientID
    }

    companion object : AbstractUnitHelper<IngredientUnit>("ingredient_unit", "IngredientUnit") {
        // EntityHelper implementation
        override fun columns(): MutableSet<String> {
            // Adds the column this subclass needs to the parent's set; it matches the
            // ingredient_id column created by createTable.
            return super.columns().apply { add("ingredient_id") }
        }
        override fun createTable(db: SQLiteDatabase) {
            // IF NOT EXISTS leaves an existing table as it is, so calling this again does no harm.
            // Volume and mass are stored as TEXT columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (id TEXT," +
                    "last_updated TEXT," +
                    "is_synced INTEGER, " +
                    "name TEXT," +
                    "ingredient_id TEXT," +
                    "volume TEXT," +
                    "volume_display_unit_id TEXT," +
                    "mass TEXT," +
                    "mass_display_unit_id TEXT);")
        }
        override fun factory(cursor: Cursor): IngredientUnit = IngredientUnit(cursor)
        @Throws(JSONException::class)
        override fun factory(jsonObject: JSONObject): IngredientUnit = IngredientUnit(jsonObject)
        @Throws(JSONException::class)
        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray =
                snapshot.getJSONObject("units").getJSONArray("ingredient")
    }

    override fun addToMemory() {
        Companion.instances.put(id, this)
        // The link to the ingredient is made only when that ingredient is already in memory;
        // otherwise the unit is registered only in its own map.
        this.ingredient?.units?.add(this)
    }

    override fun removeFromMemory() {
        super.removeFromMemory()
        this.ingredient?.units?.remove(this)
    }
}
