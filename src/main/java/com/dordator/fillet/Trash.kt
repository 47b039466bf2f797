/*
 * Keeps a local SQLite table of ids for deleted rows, each tagged with the table it came from, and
 * sends those ids to the server. snapshot reads every row, sorts the ids by type into twelve named
 * JSON arrays and returns them as one object. deleteOnRemote posts that object and, in the success
 * listener, removes exactly the ids that went out. The body is built inside getBody rather than up
 * front, so the shared sent variable holds what was sent when the listener runs. createTable has
 * to have run before the table is read or written.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject

class Trash(val id: String, val type: String) {
    /**
     * The type column is found by name, so this works with any projection that includes it, such
     * as the two-column one in selectAll.
     */
    constructor(c: Cursor): this(c.getID(), c.getString(c.getColumnIndex("type")))

    companion object {
        const val TAG = "Trash"
        const val TABLE_NAME = "trash"
        private const val COLUMN_ID = "id"
        private const val COLUMN_TYPE = "type"

        // Opens and closes its own connection. Every key is always present, with an empty array
        // when nothing matches, and types that match no branch are dropped. For example, rows (a,
        // Ingredient), (a, Ingredient) and (b, Vendor) give ingredients ["a"] and vendors ["b"],
        // and the other ten arrays are empty.
        fun snapshot(context: Context): JSONObject {
            val database = SQLiteDatabase.openOrCreateDatabase(getFilletDatabasePath(context), null)
            val ingredients: MutableSet<String> = mutableSetOf()
            val recipes: MutableSet<String> = mutableSetOf()
            val recipeIngredients: MutableSet<String> = mutableSetOf()
            val recipeIngredientRecipes: MutableSet<String> = mutableSetOf()
            val units: MutableSet<String> = mutableSetOf()
            val vendors: MutableSet<String> = mutableSetOf()
            val vendorIngredients: MutableSet<String> = mutableSetOf()
            val inventoryCounts: MutableSet<String> = mutableSetOf()
            val inventoryLocations: MutableSet<String> = mutableSetOf()
            val menuItems: MutableSet<String> = mutableSetOf()
            val menuItemIngredients: MutableSet<String> = mutableSetOf()
            val menuItemRecipes: MutableSet<String> = mutableSetOf()

            for (trash in selectAll(database)) {
                when (trash.type) {
                    Ingredient.tableName -> {
                        ingredients.add(trash.id)
                    }
                    Recipe.tableName -> {
                        recipes.add(trash.id)
                    }
                    RecipeIngredient.tableName -> {
                        recipeIngredients.add(trash.id)
                    }
                    SubRecipe.tableName -> {
                        recipeIngredientRecipes.add(trash.id)
                    }
                    // Ingredient units and recipe units both go into the one units set, so an id
                    // trashed under both types appears once.
                    IngredientUnit.tableName -> {
                        units.add(trash.id)
                    }
                    RecipeUnit.tableName -> {
                        units.add(trash.id)
                    }
                    Vendor.tableName -> {
                        vendors.add(trash.id)
                    }
                    VendorIngredient.tableName -> {
                        vendorIngredients.add(trash.id)
                    }
                    Inventory.tableName -> {
                        inventoryCounts.add(trash.id)
                    }
                    InventoryLocation.tableName -> {
                        inventoryLocations.add(trash.id)
                    }
                    MenuItem.tableName -> {
                        menuItems.add(trash.id)
                    }
                    MenuItemIngredient.tableName -> {
                        menuItemIngredients.add(trash.id)
                    }
                    MenuItemRecipe.tableName -> {
                        menuItemRecipes.add(trash.id)
                    }
                }
            }

            // The connection can close here because every id is already copied into the sets
            // above.
            database.close()

            val json = JSONObject()
            json.put("ingredients", JSONArray(ingredients))
            json.put("recipes", JSONArray(recipes))
            json.put("recipeIngredients", JSONArray(recipeIngredients))
            json.put("recipeIngredientRecipes", JSONArray(recipeIngredientRecipes))
            json.put("units", JSONArray(units))
            json.put("vendors", JSONArray(vendors))
            json.put("vendorIngredients", JSONArray(vendorIngredients))
            json.put("inventoryCounts", JSONArray(inventoryCounts))
            json.put("inventoryLocations", JSONArray(inventoryLocations))
            json.put("menuItems", JSONArray(menuItems))
            json.put("menuItemIngredients", JSONArray(menuItemIngredients))
            json.put("menuItemRecipes", JSONArray(menuItemRecipes))

            return json
        }

        // There is no selection, so every row is returned. Trash does not override equality, so
        // the set keeps each row even when rows repeat. Repeated ids are merged later by the
        // string sets in snapshot.
        private fun selectAll(db: SQLiteDatabase): Set<Trash> {
            val results: MutableSet<Trash> = mutableSetOf()
            val cursor = db.query(
                    TABLE_NAME,
                    arrayOf(COLUMN_ID, COLUMN_TYPE),
                    null,
                    null,
                    null,
                    null,
                    null
            )
            while (cursor.moveToNext()) {
                results.add(Trash(cursor))
            }
            cursor.close()
            return results
        }

        fun hasTrash(db: SQLiteDatabase): Boolean {
            // True as soon as the table holds at least one row, of any type.
            return DatabaseUtils.queryNumEntries(db, Trash.TABLE_NAME) > 0
        }

        fun deleteOnRemote(context: Context, success: () -> kotlin.Unit, errorHandler: () -> kotlin.Unit) {
            val queue = requestQueue(context)
            // Starts empty and is replaced each time getBody runs, so the success listener deletes
            // only ids that were really put in a body.
            var sent = JSONObject()
            queue.add(object : FilletStringRequest(
                    Request.Method.POST,
                    "$REMOTE_URL/delete",
                    getFilletOrganizationID(context),
                    Response.Listener { _ ->
                        val database = SQLiteDatabase.openOrCreateDatabase(getFilletDatabasePath(context), null)
                        // The sent rows are cleared only after the server accepts the request; on
                        // an error, and for rows trashed since the body was built, they stay and
                        // will be sent next time.
                        for (key in sent.keys()) sent.getJSONArray(key).let { ids ->
                            for (i in 0 until ids.length()) database.delete(TABLE_NAME, "$COLUMN_ID = ?", arrayOf(ids.getString(i)))
                        }
                        // The connection is closed before success runs, so the callback never
                        // shares this handle.
                        database.close()
                        success()
                    },
                    Response.ErrorListener { error ->
                        Log.e("Fillet", error.toString())
                        errorHandler()
                    }
            ) {
                // Each call re-reads the table and overwrites sent, so if the body is built more
                // than once, sent matches the last body built.
                override fun getBody(): ByteArray {
                    sent = snapshot(context)
                    return sent.toString().gzip()
                }
            })
        }

        fun createTable(db: SQLiteDatabase) {
            // IF NOT EXISTS lets this run on every start without error. The table has no key or
            // unique constraint, so the same id can be stored more than once.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                            "$COLUMN_ID TEXT," +
                            "$COLUMN_TYPE TEXT" +
                            ");"
            )
        }
    }

    fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put(COLUMN_ID, this.id)
        values.put(COLUMN_TYPE, this.type)
        return values
    }

    fun insert(db: SQLiteDatabase): Boolean {
        // SQLiteDatabase.insert returns -1 when the row could not be written, and that becomes
        // false here.
        return db.insert(TABLE_NAME, null, this.contentValues()) != -1L
    }
}
