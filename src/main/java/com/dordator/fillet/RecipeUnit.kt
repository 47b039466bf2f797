package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/*
 * A unit of measure belonging to a particular recipe.
 */
class RecipeUnit : AbstractUnit, RecipeRelationship {
    /**
     * Null when the owning recipe is not in memory.
     */
    override val parentName: String?
        get() {
            return recipe?.name
        }

    override fun getCompanion(): EntityHelper<out Entity>
        = RecipeUnit.Companion

    override var recipeID: String

    /*
     * Parent class constructor.
     *
     * :param recipeID: ID of the owning recipe
     * :param name: Unit name
     */
    constructor(recipeID: String, name: String) : super(name) {
        this.recipeID = recipeID
    }

    /*
     * JSON initialization constructor.
     *
     * :param jsonObject: serialized unit
     */
    internal constructor(jsonObject: JSONObject) : super(jsonObject) {
        // The JSON key is "recipeId" while the database column is "recipe_id". serialize writes
        // the same JSON key back, so the two round-trip.
        this.recipeID = jsonObject.getString("recipeId")
    }

    internal constructor(cursor: Cursor) : super(cursor) {
        // The cursor must include recipe_id. Otherwise getColumnIndex yields -1 and the read
        // fails.
        this.recipeID = cursor.getString(cursor.getColumnIndex("recipe_id"))
    }

    override fun childRelationships(): Set<Entity> {
        return emptySet()
    }

    /* Remote and local database helpers */
    companion object : AbstractUnitHelper<RecipeUnit>("recipe_unit", "RecipeUnit") {

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            // Recipe units sit under snapshot.units.recipe. getJSONObject and getJSONArray throw
            // if either key is absent.
            return snapshot.getJSONObject("units").getJSONArray("recipe")
        }

        override fun factory(jsonObject: JSONObject): RecipeUnit {
            return RecipeUnit(jsonObject)
        }

        override fun factory(cursor: Cursor): RecipeUnit {
            return RecipeUnit(cursor)
        }

        override fun createTable(db: SQLiteDatabase){
            // IF NOT EXISTS leaves an existing table untouched. The column names must match those
            // used by columns() and contentValues().
            val createTableCommand = "CREATE TABLE IF NOT EXISTS $tableName (id TEXT,last_updated TEXT,is_synced INTEGER, name TEXT,recipe_id TEXT, volume TEXT, volume_display_unit_id TEXT, mass TEXT, mass_display_unit_id TEXT);"
            db.execSQL(createTableCommand)
        }

        override fun columns(): MutableSet<String> {
            val cols = super.columns()
            // Appended to the inherited columns so recipe_id is loaded and stored along with them.
            cols.add("recipe_id")
            return cols
        }
    }

    /*
     * New object constructor, using the default yield unit name.
     *
     * :param recipeID: ID of the owning recipe
     * :param context: context used to look up the default name
     */
    internal constructor(recipeID: String, context: Context): super(
                UUID.randomUUID().toString(),
                context.getResources().getString(R.string.default_yield_unit_name),
                currentTimestamp(),
                null,
                null,
                null,
                null){
        // Starts with a random UUID, the localized default yield unit name and the current
        // timestamp; the other fields start null.
        this.recipeID = recipeID
    }

    override fun addToMemory() {
        // Keyed by id, so a unit with an id already present replaces the earlier entry.
        Companion.instances.put(id, this)
    }

    override fun contentValues(): ContentValues {
        val values = super.contentValues()
        values.put("recipe_id", recipeID)
        return values
    }

    override fun serialize(): JSONObject {
        val values = super.serialize()
        values.put("recipeId", recipeID)
        return values
    }
}
