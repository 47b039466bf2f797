/*
 * Defines a named inventory location stored in the inventory_location SQLite table, built from a
 * database row, a bare name or a JSON object. Its companion supplies the table schema, the
 * snapshot array and the two factories. While a location is loaded it sits in the companion's
 * instances map under its id, and removing it from memory also unlinks every Inventory that points
 * to it.
 */
package com.dordator.fillet

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import org.json.JSONArray
import org.json.JSONObject

class InventoryLocation: NameableEntity {
    companion object: NameableHelper<InventoryLocation>("inventory_location", "InventoryLocation") {
        override fun createTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName(id TEXT,last_updated TEXT,is_synced INTEGER, name TEXT);")
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            return snapshot.getJSONArray("locations")
        }

        override fun factory(jsonObject: JSONObject): InventoryLocation = InventoryLocation(jsonObject)

        override fun factory(cursor: Cursor): InventoryLocation = InventoryLocation(cursor)
    }

    constructor(cursor: Cursor): super(cursor)

    constructor(name: String): super(name)

    constructor(jsonObject: JSONObject): super(jsonObject)

    val inventory = mutableSetOf<Inventory>()

    override fun getCompanion(): EntityHelper<out Entity>
        = Companion

    override fun childRelationships() = setOf<Entity>()

    override fun addToMemory() {
        // A second location with the same id replaces the earlier entry in the map.
        instances += id to this
    }

    override fun removeFromMemory() {
        super.removeFromMemory()
        // Clears each item's back-reference before emptying the set, so no Inventory keeps
        // pointing at a location that is no longer in memory.
        for (i in inventory) {
            i.location = null
        }
        inventory.clear()
    }
}
