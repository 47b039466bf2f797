/*
 * Models one dated stock record for an ingredient: an amount in a display unit, optionally tied to
 * a storage location. A record is built from JSON, from a database row, or fresh with a zero
 * amount and the current time. It is written back out through contentValues for the table that the
 * companion creates, and through serialize for JSON. addToMemory links the record into the shared
 * instances map and into the inventory collections of its ingredient and location;
 * removeFromMemory runs the superclass step and then unlinks those collections.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONArray
import org.json.JSONObject

class Inventory : Entity, IngredientRelationship, UnitRelationship, DisplayAmountable, Comparable<Inventory> {
    override var ingredientID: String

    internal var timestamp: Timestamp

    override var amount: BigDecimal

    override var displayUnitID: String

    internal var locationID: String?

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        // Both keys must be present and non-null, or construction throws before any field is
        // assigned.
        if (jsonObject.isNull("amount") || jsonObject.isNull("displayUnitId")) {
            throw Exception("price " + id + " is missing amount")
        }

        ingredientID = jsonObject.getString("ingredientId")

        // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.fffffffff] form and throws
        // IllegalArgumentException otherwise.
        timestamp = Timestamp.valueOf(jsonObject.getString("timestamp"))

        displayUnitID = jsonObject.getString("displayUnitId")

        amount = java.math.BigDecimal(jsonObject.getString("amount"))

        locationID = jsonObject.validStringOrNull("locationId")
    }

    constructor(cursor: Cursor) : super(cursor) {
        ingredientID = cursor.getString(cursor.getColumnIndex("ingredient_id"))

        timestamp = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("timestamp")))

        // The amount and display unit are read together as a pair from their two columns.
        val (amount1, displayUnitID1) = cursor.getBigDecimalStringTuple("amount", "display_unit_id")

        amount = amount1
        displayUnitID = displayUnitID1

        locationID = cursor.getOptString("location_id")
    }

    override fun compareTo(other: Inventory): Int {
        // Earlier timestamps sort first, and two different records with equal timestamps compare
        // as 0.
        return timestamp.compareTo(other.timestamp)
    }

    fun realAmount() = amount

    constructor(ingredientID: String, preferredUnit: String? = null) : super() {
        this.ingredientID = ingredientID

        // Without a preferred unit, the record falls back to the standard display unit of mass.
        displayUnitID = preferredUnit ?: StandardUnit.displayUnitOfMass.id

        amount = BigDecimal.ZERO

        locationID = null

        timestamp = currentTimestamp()
    }

    var location: InventoryLocation?
        get() {
            // A null or unknown locationID yields null here.
            return InventoryLocation.instances[locationID]
        }
        set(value) {
            // A null location leaves the current one unchanged
            if (value != null) {
                locationID = value.id
            }
        }

    override fun childRelationships(): Set<Entity> {
        return emptySet()
    }

    override fun contentValues(): ContentValues {
        val contentValues = super.contentValues()

        contentValues.put("ingredient_id", ingredientID)

        contentValues.put("timestamp", timestamp.toString())

        contentValues.put("amount", amount)

        contentValues.put("display_unit_id", displayUnitID)

        contentValues.put("location_id", locationID)

        return contentValues
    }

    override fun serialize(): JSONObject {
        val jsonObject = super.serialize()

        jsonObject.put("ingredientId", ingredientID)

        jsonObject.put("timestamp", timestamp.toSystemString())

        jsonObject.putBigDecimal("amount", amount)

        // locationId is left out of the JSON entirely, not written as null, when no location is
        // set.
        this.locationID?.let {
            jsonObject.putOpt("locationId", it)
        }

        // The nested displayUnit object is added only when the unit resolves, while displayUnitId
        // is always written.
        this.displayUnit?.let {
            jsonObject.putOpt("displayUnit", it.serialize())
        }
        jsonObject.put("displayUnitId", displayUnitID)

        return jsonObject
    }

    override fun getCompanion(): EntityHelper<out Entity> {
        return Companion
    }

    override fun addToMemory() {
        instances[id] = this

        // Each link is made only if the ingredient or location resolves at this moment; otherwise
        // the record stays out of that collection.
        this.ingredient?.inventory?.add(this)

        this.location?.inventory?.add(this)
    }

    override fun removeFromMemory() {
        super.removeFromMemory()

        this.ingredient?.inventory?.remove(this)

        this.location?.inventory?.remove(this)
    }

    companion object : EntityHelper<Inventory>("inventory", "Inventory") {
        override fun columns(): MutableSet<String> {
            val set = super.columns()
            set.add("ingredient_id")
            set.add("timestamp")
            set.add("amount")
            set.add("display_unit_id")
            set.add("location_id")
            return set
        }

        override fun createTable(db: SQLiteDatabase) {
            // Every column is TEXT except is_synced, so amount and timestamp round-trip as
            // strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS $tableName (id TEXT,last_updated TEXT,is_synced INTEGER," +
                    " ingredient_id TEXT," +
                    "timestamp TEXT," +
                    "amount TEXT," +
                    "display_unit_id TEXT," +
                    "location_id TEXT" +
                    ");"
            )
        }

        override fun factory(jsonObject: JSONObject): Inventory {
            return Inventory(jsonObject)
        }

        override fun factory(cursor: Cursor): Inventory {
            return Inventory(cursor)
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            // getJSONArray throws if the snapshot has no "inventory" array.
            return snapshot.getJSONArray("inventory")
        }
    }
}
