/*
 * Represents a supplier record with optional notes and contact details. It can be built from
 * explicit values, a default or given name, a database cursor row or a JSON object. contentValues
 * and serialize each extend the superclass output with the same four fields, and serialize also
 * nests the vendor's prices under "ingredients". The companion object supplies the table
 * definition, the column set, the key of the vendors array in a remote snapshot and the factories
 * that rebuild vendors from cursors and JSON, while updateOnRemote sends the serialized vendor to
 * the server as a gzipped PUT.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import java.sql.Timestamp

class Vendor : NameableEntity {

    override fun getCompanion(): EntityHelper<out Entity> = Companion

    /**
     * notes is a val, so only a constructor can set it and every constructor must assign it; the
     * context and name constructors assign null.
     */
    private val notes: String?
    internal var email: String? = null
    internal var phone: String? = null
    internal var address: String? = null

    /**
     * childRelationships returns this same set rather than a copy, and serialize nests it, so
     * adding a price here changes both results.
     */
    val prices: MutableSet<VendorIngredient> = mutableSetOf()

    constructor(id: String, name: String, notes: String?, email: String?, phone: String?, address: String?, lastUpdated: Timestamp) : super(id, name, lastUpdated) {
        this.notes = notes
        this.email = email
        this.phone = phone
        this.address = address
    }

    /**
     * The name comes from the localized R.string.new_vendor_name resource; email, phone and
     * address keep their null defaults.
     */
    constructor(context: Context) : super(context.resources.getString(R.string.new_vendor_name)) {
        notes = null
    }

    constructor(name: String) : super(name) {
        notes = null
    }

    constructor(cursor: Cursor) : super(cursor) {
        notes = cursor.getOptString("notes")
        email = cursor.getOptString("email")
        phone = cursor.getOptString("phone")
        address = cursor.getOptString("address")
    }

    constructor(jsonObject: JSONObject) : super(jsonObject) {
        notes = jsonObject.validStringOrNull("notes")
        email = jsonObject.validStringOrNull("email")
        phone = jsonObject.validStringOrNull("phone")
        address = jsonObject.validStringOrNull("address")
    }

    override fun childRelationships(): Set<Entity> = prices

    override fun contentValues(): ContentValues {
        val values = super.contentValues()
        values.put("notes", notes)
        values.put("email", email)
        values.put("phone", phone)
        values.put("address", address)
        return values
    }

    override fun serialize(): JSONObject {
        val json = super.serialize()
        // putOpt skips a null value, so absent fields are left out of the JSON, whereas
        // contentValues stores them as SQL NULL.
        json.putOpt("notes", notes)
        json.putOpt("email", email)
        json.putOpt("phone", phone)
        json.putOpt("address", address)
        json.put("ingredients", serialize(prices))
        return json
    }

    override fun addToMemory() {
        Vendor.instances[id] = this
    }

    companion object : NameableHelper<Vendor>("vendor", "Vendor") {

        override fun createTable(db: SQLiteDatabase) {
            // IF NOT EXISTS makes this a no-op when the table is already present, so calling it on
            // an existing database leaves the stored schema unchanged.
            val createTableVendors = "CREATE TABLE IF NOT EXISTS $tableName " +
                    "(id TEXT," +
                    "last_updated TEXT," +
                    "is_synced INTEGER, " +
                    "notes TEXT," +
                    "email TEXT," +
                    "phone TEXT," +
                    "address TEXT," +
                    "name TEXT);"
            db.execSQL(createTableVendors)
        }

        override fun columns(): MutableSet<String> {
            // Adds the four contact columns to the superclass set; these names match the keys
            // written by contentValues and read by the cursor constructor.
            val columns = super.columns()
            columns.add("notes")
            columns.add("email")
            columns.add("phone")
            columns.add("address")
            return columns
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray = snapshot.getJSONArray("vendors")

        override fun factory(jsonObject: JSONObject): Vendor = Vendor(jsonObject)

        override fun factory(cursor: Cursor): Vendor = Vendor(cursor)

    }

    val hasPrices: Boolean get() = prices.isNotEmpty()

    /**
     * A blank string such as "  " counts as no email address, as well as null.
     */
    val hasEmailAddress: Boolean get() = !email.isNullOrBlank()

    /**
     * success is called with no argument and ignores the server's response body; on failure the
     * Volley error is logged under the "Fillet" tag before errorHandler runs.
     */
    fun updateOnRemote(context: Context, success: () -> kotlin.Unit, errorHandler: () -> kotlin.Unit) {
        val requestQueue = requestQueue(context)
        val url = "$REMOTE_URL/vendors/$id"
        val request = object : FilletStringRequest(
                Request.Method.PUT,
                url,
                getFilletOrganizationID(context),
                Response.Listener<String> { success() },
                Response.ErrorListener { e ->
                    Log.e("Fillet", e.toString())
                    errorHandler()
                }) {
            // The vendor is sent as gzipped JSON
            override fun getBody(): ByteArray {
                // Volley asks for the body when it performs the request, so the JSON reflects the
                // vendor's fields at send time, not at the moment updateOnRemote was called.
                val json = this@Vendor.serialize().toString()
                return json.gzip()
            }
        }
        requestQueue.add(request)
    }

}
