/*
 * Keeps the account and its local data in step. Shared preferences hold the sign-in, the
 * organization and the subscription flags, and they decide which SQLite file is opened and whether
 * it is opened read-only. upgradeIfNeeded brings that file's schema to DB_CURRENT_VERSION, and
 * loadFromDatabase fills each entity's in-memory instances and links the join rows to their
 * parents. AccountActivity shows the account and runs a sync: Trash deletions are sent first, then
 * the gzipped local snapshot goes to the server's sync endpoint, and the reply is written into the
 * database and reloaded into memory. SyncIntentService.runningFlag stays set while that sync runs
 * and is cleared on success and on failure.
 */
package com.dordator.fillet

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore

import io.fabric.sdk.android.Fabric

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Authenticator
import java.net.PasswordAuthentication
import java.util.zip.GZIPOutputStream

import org.json.JSONObject

const val REMOTE_URL = "https://api.kitchen-app.example"
const val CRASHLYTICS_DB_VERSION_KEY = "db_version"
/**
 * Schema version that upgradeIfNeeded writes. If it is raised without adding a step for the old
 * version to the upgrade list, a database at the old version gets the new number but no schema
 * change.
 */
const val DB_CURRENT_VERSION = 11
/**
 * Limit on sub-recipes for accounts without a subscription, checked by allowedSubRecipes against
 * SubRecipe.instances.
 */
const val maxSubRecipesWithoutSubscription = 3

fun getFilletDatabasePath(context: Context): File {
    // Each organization gets its own file named after its ID, so an ID of abc opens abc.db. With
    // no organization stored, the personal file is used, so switching organization switches the
    // whole data set.
    val databaseFileName = getFilletOrganizationID(context)?.let { "$it.db" } ?: PERSONAL_DATABASE_FILE_NAME
    return context.getDatabasePath(databaseFileName)
}

fun Context.getFilletDatabase(): SQLiteDatabase {
    val path = getFilletDatabasePath(this)
    // For read-only access the file is opened without the create flag, so it must already exist.
    // Otherwise it is opened writable and created if it is missing.
    return if (organizationAccessIsReadOnly(this))
        SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY)
    else
        SQLiteDatabase.openOrCreateDatabase(path, null)
}

fun getFilletOrganizationID(context: Context): String? {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("organization_id", null)
}

fun Context.isSignedIntoAnOrganization(): Boolean {
    // Checks only that the key is present, not what it holds.
    return PreferenceManager.getDefaultSharedPreferences(this).contains("organization_id")
}

fun organizationAccessIsReadOnly(ctx: Context): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("organization_is_read_only", false)
}

// Does this Fillet account allow for the creation of additional sub-recipes?
fun Context.allowedSubRecipes(): Boolean {
    // Without a subscription, two existing sub-recipes still allow one more, while three or more
    // allow none.
    return hasSubscription() || SubRecipe.instances.size < maxSubRecipesWithoutSubscription
}

fun Context.getFilletOrganizationName(): String? {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("organization_name", null)
}

fun Context.hasSubscription(): Boolean {
    // A stored organization name counts as a subscription, whatever the subscribed flag says.
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("subscribed", false)
            || getFilletOrganizationName() != null
}

fun getAuthenticator(username: String, password: String): Authenticator =
        object : Authenticator() {
            // Answers every authentication challenge with the same username and password.
            override fun getPasswordAuthentication(): PasswordAuthentication {
                return PasswordAuthentication(username, password.toCharArray())
            }
        }

fun Context.saveCredentials(username: String, password: String) {
    // commit writes synchronously, so the username that isAuthenticated checks is stored by the
    // time this returns.
    PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("username", username)
            .putString("password", password)
            .commit()
    Crashlytics.setUserEmail(username)
}

fun Context.saveAccountDetails(jsonObject: JSONObject) {
    // All values go into one editor and take effect only on commit. If a required key is missing,
    // getBoolean or getJSONObject throws first, and no stored detail changes. The isReadOnly value
    // stored here decides how getFilletDatabase opens the file and whether sync uploads.
    PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("address", jsonObject.validStringOrNull("address"))
            .putBoolean("subscribed", jsonObject.getBoolean("subscribed"))
            .putString("name", jsonObject.validStringOrNull("name"))
            .putString("menu_show_username", jsonObject.validStringOrNull("username"))
            .putString("currencyCode", jsonObject.validStringOrNull("currencyCode"))
            .putString("businessName", jsonObject.validStringOrNull("businessName"))
            .putString("firstName", jsonObject.validStringOrNull("firstName"))
            .putString("lastName", jsonObject.validStringOrNull("lastName"))
            .putString("phone", jsonObject.validStringOrNull("phone"))
            .putBoolean("verifiedEmail", jsonObject.getJSONObject("verification").getBoolean("email"))
            .putBoolean("isSeller", jsonObject.getBoolean("isSeller"))
            .putBoolean("organization_is_read_only", jsonObject.getBoolean("isReadOnly"))
            .commit()
}

fun createTables(db: SQLiteDatabase) {
    // Called by upgradeIfNeeded only for a new database, whose stored version is 0.
    for (helper in databaseEntities()) {
        helper.createTable(db)
    }
    Trash.createTable(db)
}

fun loadFromDatabase(db: SQLiteDatabase) {
    // Every entity's instances are filled first, because the loops below attach join rows to
    // parents that must already be loaded.
    for (helper in databaseEntities()) {
        helper.loadFromDatabaseToMemory(db)
    }

    // If a join row's ingredient or vendor ID has no loaded instance, the ?. calls leave that side
    // without the row.
    for (emptyVendorIngredient in VendorIngredient.instances.values) {
        val ingredient = Ingredient.instances[emptyVendorIngredient.ingredientID]
        val vendor = Vendor.instances[emptyVendorIngredient.vendorID]

        ingredient?.prices?.add(emptyVendorIngredient)
        vendor?.prices?.add(emptyVendorIngredient)
    }

    for (emptyIngredientUnit in IngredientUnit.instances.values) {
        val ingredient = Ingredient.instances[emptyIngredientUnit.ingredientID]

        ingredient?.units?.add(emptyIngredientUnit)
    }

    for (emptyInventory in Inventory.instances.values) {
        val ingredient = Ingredient.instances[emptyInventory.ingredientID]
        // An inventory row with no location is attached only to its ingredient.
        val location = if (emptyInventory.locationID != null) {
            InventoryLocation.instances[emptyInventory.locationID!!]
        } else {
            null
        }

        ingredient?.inventory?.add(emptyInventory)
        location?.inventory?.add(emptyInventory)
    }

    for (emptyMenuItemIngredient in MenuItemIngredient.instances.values) {
        val ingredient = Ingredient.instances[emptyMenuItemIngredient.ingredientID]
        val menuItem = MenuItem.instances[emptyMenuItemIngredient.menuItemID]

        ingredient?.menuItems?.add(emptyMenuItemIngredient)
        menuItem?.ingredients?.add(emptyMenuItemIngredient)
    }

    for (emptyMenuItemRecipe in MenuItemRecipe.instances.values) {
        val recipe = Recipe.instances[emptyMenuItemRecipe.recipeID]
        val menuItem = MenuItem.instances[emptyMenuItemRecipe.menuItemID]

        recipe?.menuItems?.add(emptyMenuItemRecipe)
        menuItem?.recipes?.add(emptyMenuItemRecipe)
    }
}

fun String.gzip(): ByteArray {
    val bos = ByteArrayOutputStream()
    val gzip = GZIPOutputStream(bos)
    val writer = gzip.bufferedWriter()
    // use closes the writer, which also closes the GZIP stream and writes its trailer. Reading bos
    // before that would give incomplete data. Kotlin's bufferedWriter encodes the string as UTF-8
    // by default.
    writer.use {
        it.write(this)
    }

    return bos.toByteArray()
}

private const val PERSONAL_DATABASE_FILE_NAME = "personal.db"

fun initCrashlytics(context: Context) {
    // disabled(false) keeps crash reporting on.
    Fabric.with(context, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())
}

fun upgradeIfNeeded(db: SQLiteDatabase) {
    // needUpgrade is true when the stored version is below 11. A new, empty database reports
    // version 0 and takes the create branch instead.
    if (db.needUpgrade(DB_CURRENT_VERSION)) {
        val oldDbVersion = db.version
        if (oldDbVersion > 0) {
            Log.d("Fillet", "Database needs upgrade from version $oldDbVersion to $DB_CURRENT_VERSION.")

            class Version(val versionNumber: Int, val upgradeFromThisVersion: () -> kotlin.Unit)

            // Each step upgrades from its own version to the next: the version 9 step adds the
            // menu item tables, and the version 10 step adds the nutrition columns.
            val upgrades = listOf(Version(9, {
                for (entity in setOf(MenuItem, MenuItemIngredient, MenuItemRecipe)) entity.createTable(db)
                Log.d("Fillet", "Created menu item and component tables.")
            }), Version(10, {
                Ingredient.addNutritionColumns(db)
                Log.d("Fillet", "Added the ingredient nutrition columns.")
            }))

            // Run every upgrade step from the stored version onward
            for (upgrade in upgrades.takeLastWhile {oldDbVersion <= it.versionNumber }) {
                // For example, a stored version of 10 keeps only the version 10 step. A stored
                // version of 9 or lower keeps both steps, run in list order: 9, then 10.
                upgrade.upgradeFromThisVersion()
            }

        } else {
            Log.d("Fillet", "Database needs to be created at version $DB_CURRENT_VERSION.")
            createTables(db)
        }

        // Set only after every step has run, so an exception in a step leaves the old version
        // stored.
        db.version = DB_CURRENT_VERSION
        Log.d("Fillet", "Database is now at version $DB_CURRENT_VERSION.")
        // Attaches the schema version to crash reports.
        Crashlytics.setInt(CRASHLYTICS_DB_VERSION_KEY, DB_CURRENT_VERSION)
    } else {
        Log.d("Fillet", "No database migration necessary: local database up-to-date.")
    }
}

/**
 * Signed in means a username is stored, which saveCredentials does.
 */
fun isAuthenticated(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).contains("username")

/**
 * The account screen: who is signed in and in which organization, and sync. Started with ACTION_SYNC
 * it syncs at once and answers RESULT_OK once the sync is done.
 */
class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        // Sign-in, registration and organization choice all return through onActivityResult, which
        // refreshes the labels and buttons.
        findViewById<Button>(R.id.signIn).setOnClickListener {
            startActivityForResult(Intent(this, SignInActivity::class.java), SIGN_IN_REQUEST)
        }
        findViewById<Button>(R.id.createFilletID).setOnClickListener {
            startActivityForResult(Intent(this, RegisterActivity::class.java), CREATE_FILLET_ID_REQUEST)
        }
        findViewById<Button>(R.id.organizations).setOnClickListener {
            startActivityForResult(Intent(this, OrganizationListActivity::class.java), PICK_ORGANIZATION_REQUEST)
        }
        findViewById<Button>(R.id.businessProfile).setOnClickListener {
            startActivity(Intent(this, BusinessProfileActivity::class.java))
        }
        findViewById<Button>(R.id.sync).setOnClickListener { sync() }

        showAccount()
        // When started by showSyncLocalChangesToServerDialog with ACTION_SYNC, the sync begins
        // without a tap.
        if (intent.action == ACTION_SYNC) sync()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed organization choice reloads the data; every other result just refreshes
        // the screen.
        if (requestCode == PICK_ORGANIZATION_REQUEST && resultCode == RESULT_OK) {
            // Another database file is now in use: its rows replace those in memory.
            val database = getFilletDatabase()
            loadFromDatabase(database)
            database.close()
        }
        showAccount()
    }

    private fun showAccount() {
        val username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", null)
        findViewById<TextView>(R.id.accountName).text =
                if (username != null) getString(R.string.signed_in_as, username) else getString(R.string.not_signed_in)
        // A null organization name means the personal database is in use.
        findViewById<TextView>(R.id.organizationName).text = getFilletOrganizationName()
                ?.let { getString(R.string.account_organization, it) } ?: getString(R.string.account_personal)
        setActions(true)
    }

    private fun setActions(isEnabled: Boolean) {
        // Organizations, the business profile and sync all need an account.
        val signedIn = isEnabled && isAuthenticated(this)
        findViewById<Button>(R.id.signIn).isEnabled = isEnabled
        findViewById<Button>(R.id.createFilletID).isEnabled = isEnabled
        findViewById<Button>(R.id.organizations).isEnabled = signedIn
        findViewById<Button>(R.id.businessProfile).isEnabled = signedIn
        findViewById<Button>(R.id.sync).isEnabled = signedIn
    }

    private fun updateProgressBar(hidden: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        findViewById<ProgressBar>(R.id.ctrlActivityIndicator).visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Deletions go first, then the local rows go up and the server's snapshot comes down. Read-only
     * access sends nothing and only reads the snapshot.
     */
    private fun sync() {
        // Shared flag that stays set while the sync runs. syncFinished clears it on success and on
        // failure.
        SyncIntentService.runningFlag = true
        setActions(false)
        updateProgressBar(false)
        // Clears the previous sync's result message.
        findViewById<TextView>(R.id.syncMessage).text = null
        // With writable access, the deletions held by Trash go to the server before the upload. If
        // they fail, the sync ends with nothing uploaded.
        if (organizationAccessIsReadOnly(this))
            exchangeSnapshot(Request.Method.GET)
        else
            Trash.deleteOnRemote(this, { exchangeSnapshot(Request.Method.POST) }, { syncFinished(false) })
    }

    /**
     * The local rows, each table under the key that its helper's remoteObjectsFromSnapshot reads.
     */
    private fun localSnapshot(): JSONObject {
        val units = JSONObject()
        units.put("ingredient", IngredientUnit.serialize())
        units.put("recipe", RecipeUnit.serialize())
        val snapshot = JSONObject()
        snapshot.put("ingredients", Ingredient.serialize())
        snapshot.put("units", units)
        snapshot.put("recipes", Recipe.serialize())
        snapshot.put("recipeIngredients", RecipeIngredient.serialize())
        snapshot.put("recipeIngredientRecipes", SubRecipe.serialize())
        snapshot.put("vendors", Vendor.serialize())
        snapshot.put("vendorIngredients", VendorIngredient.serialize())
        snapshot.put("inventory", Inventory.serialize())
        snapshot.put("locations", InventoryLocation.serialize())
        snapshot.put("menuItems", MenuItem.serialize())
        snapshot.put("menuItemIngredients", MenuItemIngredient.serialize())
        snapshot.put("menuItemRecipes", MenuItemRecipe.serialize())
        return snapshot
    }

    private fun exchangeSnapshot(method: Int) {
        // The snapshot is serialized once, before the request is queued. getBody then compresses
        // that same string each time Volley asks for it.
        val body = localSnapshot().toString()
        // The organization ID is passed along with the method; it is null when no organization is
        // stored. The reply body is parsed as the server's snapshot.
        val request = object : FilletStringRequest(method, "$REMOTE_URL/sync", getFilletOrganizationID(this),
                Response.Listener { response -> saveSnapshot(JSONObject(response)) },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    // A network or HTTP error ends the sync as failed, and the local database is
                    // not touched.
                    syncFinished(false)
                }) {
            override fun getBody(): ByteArray = body.gzip()
        }
        requestQueue(this).add(request)
    }

    private fun saveSnapshot(snapshot: JSONObject) {
        // Opened writable even for read-only access: the server's rows are written into it here.
        val database = SQLiteDatabase.openOrCreateDatabase(getFilletDatabasePath(this), null)
        // Each entity helper writes the server's rows for its table into the file.
        for (helper in databaseEntities()) {
            helper.syncRemote(snapshot, database)
        }
        // Runs after every table has been written. Memory is then reloaded so the in-memory
        // instances match what was stored.
        database.setAllSynced()
        loadFromDatabase(database)
        database.close()
        syncFinished(true)
    }

    private fun syncFinished(success: Boolean) {
        SyncIntentService.runningFlag = false
        updateProgressBar(true)
        setActions(true)
        findViewById<TextView>(R.id.syncMessage).setText(if (success) R.string.sync_done else R.string.sync_failed)
        // Only a successful sync started through ACTION_SYNC returns RESULT_OK and closes the
        // screen. On failure the screen stays open with the failure message, and leaving it gives
        // the caller the default cancelled result.
        if (success && intent.action == ACTION_SYNC) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
