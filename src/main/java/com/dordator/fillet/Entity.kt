/*
 * Models SQLite-backed records that each carry an id, a last-updated timestamp and a synced flag,
 * and provides the helpers that move them between cursors, JSON and ContentValues. Each subclass
 * is tied to an EntityHelper through getCompanion, which gives the table name and factories that
 * every database method here relies on. Remote snapshots flow through syncRemote into
 * updateOrInsert, where the newer timestamp wins. Timestamps are kept as UTC wall-clock fields
 * with millisecond precision.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode
import java.sql.Timestamp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

abstract class Entity(val id: String, private var lastUpdated: Timestamp, private var isSynced: Boolean = false) {
    abstract fun getCompanion (): EntityHelper<out Entity>
    internal abstract fun addToMemory ()
    abstract fun childRelationships (): Set<Entity>

    /**
     * A new entity gets a random UUID, the current UTC timestamp and is marked unsynced.
     */
    constructor(): this(UUID.randomUUID().toString(), currentTimestamp(), false) { }

    /**
     * The cursor must already be positioned on a row with id, last_updated and is_synced columns.
     */
    constructor(cursor: Cursor): this(cursor.getID(), cursor.getLastUpdated(), cursor.getIsSynced())

    /**
     * Entities built from JSON are marked synced, which later decides whether delete writes Trash
     * and whether selectAll(onlySynced = true) returns them.
     */
    constructor(jsonObject: JSONObject): this(jsonObject.getId(), jsonObject.getLastUpdated(), true)

    // An existing row is only overwritten when the local copy is older than this one.
    fun updateOrInsert (db: SQLiteDatabase): Boolean {
        return if (this.exists(db)) {
            // The comparison is strict, so equal timestamps leave the row alone yet still report
            // success; update gets false so the incoming timestamp is stored instead of now.
            // Example: local 10:00, incoming 10:05 gives an update, while incoming 09:55 gives
            // true without writing.
            if (lastUpdatedLocally(db).before(this.lastUpdated)) this.update(db, false)
            else true
        } else this.insert(db)
    }

    fun exists(db: SQLiteDatabase): Boolean {
        return (DatabaseUtils.queryNumEntries(db, getCompanion().tableName, "id = ?", arrayOf(id)) > 0)
    }

    /**
     * Only called after exists has returned true, so the cursor is assumed to hold one row.
     */
    private fun lastUpdatedLocally (db: SQLiteDatabase): Timestamp {
        val cursor = db.query(getCompanion().tableName,
                arrayOf("last_updated"), "id = ?", arrayOf(this.id), null,
                null, null, "1")
        cursor.moveToNext()
        val lastUpdatedLocally = cursor.getLastUpdated()
        cursor.close()
        return lastUpdatedLocally
    }

    fun insert (db: SQLiteDatabase): Boolean {
        return db.insert(getCompanion().tableName, null, contentValues()) != -1L
    }

    /**
     * By default lastUpdated is first bumped to now; success means exactly one row changed.
     */
    fun update (db: SQLiteDatabase, setLastUpdatedCurrentTime: Boolean = true): Boolean {
        if (setLastUpdatedCurrentTime) lastUpdated = currentTimestamp()
        return (db.update(getCompanion().tableName, contentValues(), "id = ?", arrayOf(id)) == 1)
    }

    /**
     * Children are deleted depth-first with the same flags, iterating over a copy of the set. The
     * first failure stops the walk, and children already deleted stay deleted. A Trash row is
     * written only for synced entities.
     */
    open fun delete (db: SQLiteDatabase, cascade: Boolean = false, insertTrash: Boolean = false, removeFromMemory: Boolean = false): Boolean {
        if (cascade) {
            for (entity in this.childRelationships().toMutableSet()) {
                if (!entity.delete(db, cascade, insertTrash, removeFromMemory)) return false
            }
        }
        if (db.delete(getCompanion().tableName, "id = ?", arrayOf(this.id)) != 1) return false
        if (removeFromMemory) this.removeFromMemory()
        return if (insertTrash && isSynced) Trash(id, getCompanion().tableName).insert(db) else true
    }

    open fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        // Timestamp.toString gives the space-separated form that Cursor.getLastUpdated reads back
        // with Timestamp.valueOf.
        values.put("last_updated", lastUpdated.toString())
        values.put("is_synced", isSynced)
        return values
    }

    /**
     * Subclasses extend this JSON, which uses the keys "uuid" and "lastUpdated" read by
     * JSONObject.getId and getLastUpdated.
     */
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

/**
 * SimpleDateFormat's S counts milliseconds, so three digits, which Timestamp.valueOf reads as the
 * fraction of a second.
 */
private const val timestampPattern = "yyyy-MM-dd HH:mm:ss.SSS"
const val snapshotParseErrorMsg = "Exception while parsing snapshot"

// Previously synced rows that are missing from the snapshot are deleted locally.
fun <T: Entity> EntityHelper<T>.syncRemote (snapshot: JSONObject, db: SQLiteDatabase) {
    val objects = remoteObjectsFromSnapshot(snapshot)
    val oldInstances = selectAll(db, true)
    val newInstances = mutableSetOf<String>()
    // A failure on one object is logged and skipped. Its id then stays out of newInstances, so a
    // previously synced row with that id is deleted by the loop below, as is any row whose
    // updateOrInsert returned false.
    for (i in 0 until objects.length()) {
        val jsonObject = objects.getJSONObject(i)
        try {
            val entity = factory(jsonObject)
            if (entity.updateOrInsert(db)) newInstances.add(entity.id)
        } catch (e: Exception) { Log.w(tableName, snapshotParseErrorMsg, e) }
    }
    for (pair in oldInstances) {
        // This uses the delete defaults: no cascade, no Trash row, and the in-memory map is
        // untouched.
        if (!newInstances.contains(pair.key)) pair.value.delete(db)
    }
}

/**
 * With onlySynced, only rows whose is_synced equals 1 are read; rows are keyed by id.
 */
fun <T: Entity> EntityHelper<T>.selectAll (db: SQLiteDatabase, onlySynced: Boolean = false) : MutableMap<String, T> {
    val map = mutableMapOf<String, T>()
    val cursor = db.query(
            tableName,
            columns().toTypedArray(),
            if (onlySynced) "is_synced = ?" else null,
            if (onlySynced) arrayOf("1") else arrayOf(),
            null, null, null)
    while (cursor.moveToNext()) {
        val entity = factory(cursor)
        map[entity.id] = entity
    }
    cursor.close()
    return map
}

fun Timestamp.toSystemString () : String {
    // The 'Z' is a literal character; this formatter is given no time zone.
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(this)
}

/**
 * Formats now in UTC and parses it back with Timestamp.valueOf, so the Timestamp's fields show UTC
 * wall-clock time. Example: 14:30:05.123 UTC becomes a Timestamp printing 14:30:05.123.
 */
fun currentTimestamp (): Timestamp {
    return Date(System.currentTimeMillis()).let {
        Timestamp.valueOf(SimpleDateFormat(timestampPattern, Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC") }.format(it))
    }
}

/**
 * DateFormat.format takes a Number as milliseconds since the epoch, so any fractional part is
 * dropped.
 */
fun Double.toTimestamp (): Timestamp {
    return Timestamp.valueOf(SimpleDateFormat(timestampPattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC") }.format(this))
}

/**
 * Reads the stored UTC fields back as a UTC date, then renders it in the device's default locale
 * and zone; "N/A" is returned if parsing fails.
 */
fun Timestamp.toHumanReadableString(): String {
    val isoFormat = SimpleDateFormat(timestampPattern, Locale.US)
    isoFormat.timeZone = TimeZone.getTimeZone("UTC")
    var date: Date? = null
    try { date = isoFormat.parse(this.toString()) } catch (e: Exception) {
        Log.e("Fillet", e.toString())
        return "N/A"
    }
    return DateFormat.getDateTimeInstance().format(date)
}

fun serialize (entities: Set<Entity>): JSONArray {
    return JSONArray(entities.map { it.serialize() })
}

fun BigDecimal.isLessThanOne (): Boolean {
    return this < BigDecimal.ONE
}

fun BigDecimal.isGreaterThanZero (): Boolean {
    return this > BigDecimal.ZERO
}

fun BigDecimal.isGreaterThanOrEqualToZero (): Boolean {
    return this >= BigDecimal.ZERO
}

fun safeDivide (dividend: BigDecimal, divisor: BigDecimal): BigDecimal {
    // The result has scale 100, rounded half-even, e.g. 1/3 gives 0. followed by a hundred 3s. A
    // zero divisor throws ArithmeticException.
    return dividend.divide(divisor, 100, RoundingMode.HALF_EVEN)
}

fun safeMultiply (multiplier: BigDecimal, multiplicand: BigDecimal): BigDecimal {
    return multiplier.multiply(multiplicand)
}

/**
 * A null value adds no key. Zero of any scale is written as "0", and other values lose trailing
 * zeros: 1.500 becomes "1.5" and 100 stays "100" through toPlainString.
 */
fun JSONObject.putBigDecimal (name: String, value: BigDecimal?) {
    putOpt(name, value?.let {
        if (value.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else it.stripTrailingZeros()
    }?.toPlainString())
}

/**
 * Both SQL NULL and the literal text "null" give null.
 */
fun Cursor.getOptBigDecimal (column: String): BigDecimal? {
    return if (!isNull(getColumnIndex(column))) {
        val rawString = getString(getColumnIndex(column))
        if (rawString == "null") null else BigDecimal(rawString)
    } else null
}

fun Cursor.getOptString (column: String): String? {
    return if (!isNull(getColumnIndex(column))) getString(getColumnIndex(column))
    else null
}

fun Cursor.getID (): String {
    return getString(getColumnIndex("id"))
}

fun Cursor.getLastUpdated (): Timestamp {
    return Timestamp.valueOf(getString(getColumnIndex("last_updated")))
}

fun Cursor.getIsSynced (): Boolean {
    // Only the integer 1 counts as synced.
    return getInt(getColumnIndex("is_synced")) == 1
}

/**
 * Both columns must be non-null; a null decimal column makes the BigDecimal constructor throw.
 */
fun Cursor.getBigDecimalStringTuple (decimalColumn: String, stringColumn: String): Pair<BigDecimal, String> {
    return Pair(BigDecimal(getString(getColumnIndex(decimalColumn))),
            getString(getColumnIndex(stringColumn)))
}

fun ContentValues.put (key: String, value: BigDecimal?) {
    put(key, value?.toPlainString())
}

fun JSONObject.getLastUpdated (): Timestamp {
    return Timestamp.valueOf(getString("lastUpdated"))
}

fun JSONObject.getId (): String {
    return getString("uuid")
}

/**
 * Missing keys and JSON null give null; unlike validStringOrNull, the text "null" is passed to
 * BigDecimal.
 */
fun JSONObject.optBigDecimal (name: String): BigDecimal? {
    return if (!isNull(name)) BigDecimal(getString(name)) else null
}

/**
 * Missing keys, JSON null, blank strings and the text "null" all give null.
 */
fun JSONObject.validStringOrNull (name: String): String? {
    return if (isNull(name)) return null
    else {
        val string = getString(name)
        if (string.isBlank() || string == "null") null
        else string
    }
}

/**
 * setOf keeps the listed order when the set is iterated.
 */
fun databaseEntities (): Set<EntityHelper<out Entity>> {
    return setOf(
            Ingredient, IngredientUnit, Recipe, RecipeUnit, RecipeIngredient, SubRecipe,
            Vendor, VendorIngredient, Inventory, InventoryLocation, MenuItem, MenuItemIngredient,
            MenuItemRecipe)
}
