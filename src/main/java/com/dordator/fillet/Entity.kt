package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.sql.Timestamp
import java.util.UUID
import org.json.JSONObject

/**
 * Base for stored records. lastUpdated decides which copy wins when a remote record meets an
 * existing local row.
 */
abstract class Entity(val id: String, private var lastUpdated: Timestamp, private var isSynced: Boolean = false) {
    abstract fun getCompanion (): EntityHelper<out Entity>
    internal abstract fun addToMemory ()
    abstract fun childRelationships (): Set<Entity>

    constructor(): this(UUID.randomUUID().toString(), currentTimestamp(), false) { }

    constructor(cursor: Cursor): this(cursor.getID(), cursor.getLastUpdated(), cursor.getIsSynced())

    /**
     * Built from a remote snapshot, so it is marked as already synced.
     */
    constructor(jsonObject: JSONObject): this(jsonObject.getId(), jsonObject.getLastUpdated(), true)

    // An existing row is only overwritten when the local copy is older than this one.
    fun updateOrInsert (db: SQLiteDatabase): Boolean {
        return if (this.exists(db)) {
            // Passing false keeps the incoming timestamp instead of stamping now, so an unchanged
            // record is skipped on the next sync.
            if (lastUpdatedLocally(db).before(this.lastUpdated)) this.update(db, false)
            else true
        } else this.insert(db)
    }

    fun exists(db: SQLiteDatabase): Boolean {
        return (DatabaseUtils.queryNumEntries(db, getCompanion().tableName, "id = ?", arrayOf(id)) > 0)
    }

    private fun lastUpdatedLocally (db: SQLiteDatabase): Timestamp {
        val cursor = db.query(getCompanion().tableName,
                arrayOf("last_updated"), "id = ?", arrayOf(this.id), null,
                null, null, "1")
        // Only reached after exists() found the row, so the cursor has a row to read.
        cursor.moveToNext()
        val lastUpdatedLocally = cursor.getLastUpdated()
        cursor.close()
        return lastUpdatedLocally
    }

    fun insert (db: SQLiteDatabase): Boolean {
        return db.insert(getCompanion().tableName, null, contentValues()) != -1L
    }

    fun update (db: SQLiteDatabase, setLastUpdatedCurrentTime: Boolean = true): Boolean {
        if (setLastUpdatedCurrentTime) lastUpdated = currentTimestamp()
        return (db.update(getCompanion().tableName, contentValues(), "id = ?", arrayOf(id)) == 1)
    }

    /**
     * Children are deleted first. The first child that fails stops the whole delete and leaves
     * this row in place, but children already deleted stay deleted.
     */
    open fun delete (db: SQLiteDatabase, cascade: Boolean = false, insertTrash: Boolean = false, removeFromMemory: Boolean = false): Boolean {
        if (cascade) {
            // Loops over a copy, so changes to the child set during the recursive deletes don't
            // disturb the iteration.
            for (entity in this.childRelationships().toMutableSet()) {
                if (!entity.delete(db, cascade, insertTrash, removeFromMemory)) return false
            }
        }
        // Success means exactly one row was removed. Otherwise memory and trash are left
        // untouched.
        if (db.delete(getCompanion().tableName, "id = ?", arrayOf(this.id)) != 1) return false
        if (removeFromMemory) this.removeFromMemory()
        // Rows that were never synced get no trash record.
        return if (insertTrash && isSynced) Trash(id, getCompanion().tableName).insert(db) else true
    }

    open fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        values.put("last_updated", lastUpdated.toString())
        values.put("is_synced", isSynced)
        return values
    }

    open fun serialize (): JSONObject {
        val json = JSONObject()
        json.put("uuid", id)
        json.put("lastUpdated", lastUpdated.toSystemString())
        return json
    }

    internal open fun removeFromMemory () {
        getCompanion().instances.remove(this.id)
    }
}
