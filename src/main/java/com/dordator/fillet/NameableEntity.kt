/*
 * Adds a required name to Entity and carries it through each of the base class's forms: plain
 * values, a cursor row, a JSON object, ContentValues and JSON output. Each override calls the base
 * version first, then adds the name. Ordering compares names without regard to case.
 * renameAndUpdateInDatabase opens the database, writes only when the name actually changed, and
 * then closes it.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.sql.Timestamp

import org.json.JSONObject

abstract class NameableEntity : Entity, Comparable<NameableEntity> {
    var name: String
    constructor(id: String, name: String, lastUpdated: Timestamp) : super(id, lastUpdated) {
        this.name = name
    }
    constructor(name: String) : super() {
        this.name = name
    }

    constructor(cursor: Cursor) : super(cursor) {
        // If the cursor has no name column, getColumnIndex returns -1 and the read that follows
        // fails.
        val iCol = cursor.getColumnIndex("name")
        name = cursor.getString(iCol)
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // A null or absent name is rejected; the base constructor has already set id, so the
        // message can include it.
        if (jsonObject.isNull("name")) {
            throw Exception("nameable entity ${id} is missing name")
        }
        name = jsonObject.getString("name")
    }

    override fun toString(): String {
        return super.toString() + " " + name
    }

    /**
     * Case is ignored, so "Apple" and "apple" compare as 0.
     */
    override fun compareTo(other: NameableEntity) = name.compareTo(other.name, true)

    override fun contentValues(): ContentValues {
        val cv = super.contentValues()
        cv.put("name", name)
        return cv
    }

    /**
     * An unchanged name skips the update, but the database is still opened and closed.
     */
    fun renameAndUpdateInDatabase(name: String, context: Context) {
        val db = context.getFilletDatabase()
        if (this.name != name) {
            this.name = name
            update(db)
        }
        db.close()
    }

    override fun serialize(): JSONObject {
        val jsonObject = super.serialize()
        jsonObject.put("name", name)
        return jsonObject
    }
}
