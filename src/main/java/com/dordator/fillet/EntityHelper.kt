/*
 * Serves as the per-table companion for Entity subclasses, supplying the table name, table
 * creation, cursor and JSON factories and snapshot extraction used by selectAll and syncRemote. It
 * also holds an id-to-instance map that clearMemory or loadFromDatabaseToMemory must fill before
 * use.
 */
package com.dordator.fillet

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

abstract class EntityHelper<T: Entity> (val tableName: String, val tag: String) {

    abstract fun createTable (db: SQLiteDatabase)
    abstract fun factory (cursor: Cursor): T
    abstract fun factory (jsonObject: JSONObject): T
    abstract fun remoteObjectsFromSnapshot (snapshot: JSONObject): JSONArray

    /**
     * Reading this before either initializer runs throws UninitializedPropertyAccessException.
     */
    lateinit var instances: MutableMap<String, T>

    open fun columns (): MutableSet<String> {
        return mutableSetOf("id", "last_updated", "is_synced")
    }
    
    fun clearMemory () {
        instances = mutableMapOf()
    }

    fun loadFromDatabaseToMemory (db: SQLiteDatabase) {
        instances = selectAll(db)
    }

    fun serialize () : JSONArray {
        return JSONArray(instances.values.map { it.serialize() })
    }
}
