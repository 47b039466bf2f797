/*
 * Drives the account screens end to end under Robolectric against a running server at REMOTE_URL,
 * starting from the home screen's account button. Helpers open a screen from a button, fill and
 * submit a form, wait, and hand the finished screen's result back to AccountActivity so that its
 * onActivityResult runs as it would on a device. server() checks the server's side directly. Sync
 * tests also wipe and restore the local database to act as a second install.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.UUID

/**
 * The account side against the stand-in server (stubs/start.sh): each job from the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = RuntimeEnvironment.getApplication() as FilletApp
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * server() always authenticates with this password, and newAccount registers with it, so
     * server() can reach only accounts that use this password.
     */
    private val password = "secret99"


    /** A request straight to the stand-in, past the app: (status, body). */
    private fun server(method: String, path: String, user: String, body: String? = null): Pair<Int, String> {
        val c = URL("$REMOTE_URL$path").openConnection() as HttpURLConnection
        // An authenticator that supplies no credentials for any challenge keeps any default
        // Authenticator out of this connection, so only the header below authenticates.
        c.setAuthenticator(object : Authenticator() {})
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // getInputStream throws for error statuses, so from 400 up the body is read from the error
        // stream.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return Pair(c.responseCode, stream.bufferedReader().readText())
    }

    private fun newAccount(): String {
        // Eight characters of a random UUID make the address new on each run, and the register
        // call must answer 200.
        val email = "t${UUID.randomUUID().toString().take(8)}@test.example"
        assertEquals(200, server("POST", "/register", email, JSONObject().put("email", email).put("password", password).toString()).first)
        return email
    }

    private fun openAccount(): AccountActivity {
        // The test goes through the home screen. Exactly one button must carry the account label,
        // or single throws, and the intent its click records becomes the AccountActivity under
        // test.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val buttons = home.findViewById<LinearLayout>(R.id.home_buttons)
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }
                .single { it.text == app.getString(R.string.home_account) }.performClick()
        return Robolectric.buildActivity(AccountActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Clicks a button of the account screen and opens the screen that it starts. */
    private fun <T : Activity> open(account: AccountActivity, button: Int, screen: Class<T>): Pair<Intent, T> {
        account.findViewById<Button>(button).performClick()
        val intent = shadowOf(account).nextStartedActivity
        return Pair(intent, Robolectric.buildActivity(screen, intent).setup().get())
    }

    /** Hands a finished screen's result back to the account screen. */
    private fun returnTo(account: AccountActivity, started: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // receiveResult calls the account screen's onActivityResult with the code and data that
        // the finished screen set.
        shadowOf(account).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun <T : Activity> submit(screen: T, email: String, password: String): T {
        screen.findViewById<EditText>(R.id.editEmailAddress).setText(email)
        screen.findViewById<EditText>(R.id.editPassword).setText(password)
        val button = screen.findViewById<Button>(R.id.createFilletID)
        button.performClick()
        // Waits until the screen has finished or the button is enabled again. A refused submit
        // leaves the screen open, so callers check isFinishing.
        waitFor { screen.isFinishing || button.isEnabled }
        return screen
    }

    /**
     * The JVM, unlike Android, keeps the Basic credentials that a host once accepted and sends them
     * unasked to that host: a new sign-in starts without them, as on a device.
     */

    private fun signIn(account: AccountActivity, email: String, password: String = this.password): SignInActivity {
        forgetCredentials()
        val (started, screen) = open(account, R.id.signIn, SignInActivity::class.java)
        submit(screen, email, password)
        // Only a finished sign-in returns its result to the account screen. A refused one comes
        // back open so its message can be checked.
        if (screen.isFinishing) returnTo(account, started, screen)
        return screen
    }

    /**
     * Collects the text of every TextView below a view, depth first. Buttons and edit fields are
     * TextViews, so their text is included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun createFilletIdSavesCredentialsAndRefusesBadInput() {
        val account = openAccount()
        val (started, register) = open(account, R.id.createFilletID, RegisterActivity::class.java)
        val message = register.findViewById<TextView>(R.id.registerMessage)
        val email = "t${UUID.randomUUID().toString().take(8)}@test.example"

        // A short password is refused first, then an invalid address. The screen stays open and
        // the server answers 401 for the address, so neither attempt created the account.
        submit(register, email, "short")
        assertEquals(app.getString(R.string.register_fail_password_too_short), message.text.toString())
        submit(register, "not-an-email", password)
        assertEquals(app.getString(R.string.register_fail_invalid_input), message.text.toString())
        assertFalse(register.isFinishing)
        assertEquals(401, server("GET", "/account", email).first)

        // Only the valid submit finishes. When its result reaches the account screen, the
        // credentials must be stored in preferences and the new name shown.
        submit(register, email, password)
        returnTo(account, started, register)
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        assertEquals(email, prefs.getString("username", null))
        assertEquals(password, prefs.getString("password", null))
        assertEquals(email, JSONObject(server("GET", "/account", email).second).getString("username"))
        assertEquals(app.getString(R.string.signed_in_as, email), account.findViewById<TextView>(R.id.accountName).text.toString())
    }

    @Test
    fun signInStoresAccountDetailsAndWrongPasswordFails() {
        val account = openAccount()
        // A wrong password leaves both fields usable and the app unauthenticated.
        val failed = signIn(account, "sam@farm.example", "wrong-password")
        assertFalse(failed.isFinishing)
        assertEquals(app.getString(R.string.sign_in_fail), failed.findViewById<TextView>(R.id.signInMessage).text.toString())
        assertTrue(failed.findViewById<EditText>(R.id.editEmailAddress).isEnabled && failed.findViewById<EditText>(R.id.editPassword).isEnabled)
        assertFalse(isAuthenticated(app))

        // The right password finishes the screen, and the account's flags and business name from
        // the server are then in preferences.
        assertTrue(signIn(account, "sam@farm.example", "sampass1").isFinishing)
        assertFalse(prefs.getBoolean("subscribed", true))
        assertTrue(prefs.getBoolean("isSeller", false))
        assertFalse(prefs.getBoolean("organization_is_read_only", true))
        assertEquals("Sam's Farm", prefs.getString("businessName", null))
        assertEquals(app.getString(R.string.signed_in_as, "sam@farm.example"), account.findViewById<TextView>(R.id.accountName).text.toString())
    }

    @Test
    fun chooseReadOnlyOrganizationThenPersonalAccount() {
        val account = openAccount()
        signIn(account, "ben@kitchen.example", "benpass1")
        val (started, list) = open(account, R.id.organizations, OrganizationListActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { rows.childCount > 0 }
        assertEquals("Corner Bistro", (rows.getChildAt(0) as TextView).text.toString())
        // Choosing the first organization switches the app to that organization's database file,
        // which opens read-only.
        rows.getChildAt(0).performClick()
        returnTo(account, started, list)
        assertEquals("org-bistro.db", getFilletDatabasePath(app).name)
        assertTrue(app.getFilletDatabase().use { it.isReadOnly })
        assertEquals(app.getString(R.string.account_organization, "Corner Bistro"),
                account.findViewById<TextView>(R.id.organizationName).text.toString())
        // Read-only access only reads the organization's snapshot into its file.
        sync(account)

        val (again, list2) = open(account, R.id.organizations, OrganizationListActivity::class.java)
        // The list's settings action returns the app to the personal database, which is writable
        // again.
        shadowOf(list2).clickMenuItem(R.id.action_settings)
        returnTo(account, again, list2)
        assertEquals("personal.db", getFilletDatabasePath(app).name)
        assertFalse(app.getFilletDatabase().use { it.isReadOnly })
        assertEquals(app.getString(R.string.account_personal), account.findViewById<TextView>(R.id.organizationName).text.toString())
    }

    @Test
    fun editBusinessProfileAndAskForVerification() {
        val email = newAccount()
        val account = openAccount()
        signIn(account, email)
        val profile = open(account, R.id.businessProfile, BusinessProfileActivity::class.java).second
        val save = profile.findViewById<Button>(R.id.saveToServer)
        // Waits for the save button to be enabled before reading the unverified-email status.
        waitFor { save.isEnabled }
        assertEquals(app.getString(R.string.email_not_verified, email), profile.findViewById<TextView>(R.id.emailVerifiedStatus).text.toString())

        profile.findViewById<EditText>(R.id.firstName).setText("Pat")
        profile.findViewById<EditText>(R.id.businessName).setText("Pat's Diner")
        // Saving must reach the server: the names are read back from /account once the button is
        // enabled again.
        save.performClick()
        waitFor { save.isEnabled }
        val remote = JSONObject(server("GET", "/account", email).second)
        assertEquals("Pat", remote.getString("firstName"))
        assertEquals("Pat's Diner", remote.getString("businessName"))

        shadowOf(profile).clickMenuItem(R.id.action_send_verification_email)
        val sent = app.getString(R.string.verification_email_sent, email)
        waitFor { texts(profile.window.decorView).contains(sent) }
    }

    private fun sync(account: AccountActivity) {
        val message = account.findViewById<TextView>(R.id.syncMessage)
        account.findViewById<Button>(R.id.sync).performClick()
        // Waits for any message, then requires it to be sync_done, so a failed sync fails the
        // test.
        waitFor { message.text.isNotEmpty() }
        assertEquals(app.getString(R.string.sync_done), message.text.toString())
    }

    private fun ingredientNames() = Ingredient.instances.values.map { it.name }.toSet()

    @Test
    fun syncCarriesRowsBetweenInstalls() {
        val email = newAccount()
        val account = openAccount()
        signIn(account, email)
        var db = app.getFilletDatabase()
        val (flour, sugar, salt, rye) = listOf("flour", "sugar", "salt", "rye").map { Ingredient(app).apply { name = it; insert(db) } }
        val mill = Vendor("mill").apply { insert(db) }
        // A price, a count and a menu line in a unit that is deleted afterwards keep the unit's id.
        val bag = IngredientUnit(salt.id, "bag").apply { insert(db) }
        val kept = listOf(VendorIngredient(mill.id, salt.id, BigDecimal.ONE, displayAmount = BigDecimal.ONE, displayUnit = bag.id),
                Inventory(salt.id, bag.id), MenuItemIngredient(MenuItem(app).apply { name = "brine"; insert(db) }.id, salt.id, BigDecimal.ONE, bag.id))
        kept.forEach { it.insert(db) }
        bag.delete(db)
        // A recipe with its yield unit and an ingredient line: references that sync carries as ids.
        val bread = Recipe(app).apply { name = "bread"; displayUnit = RecipeUnit(id, app).apply { insert(db) }; insert(db) }
        RecipeIngredient(flour.id, bread.id, StandardUnit.baseUnitOfMass.id, BigDecimal("500"), true).insert(db)
        val toast = MenuItem(app).apply { name = "toast"; insert(db) }
        MenuItemIngredient(toast.id, flour.id, BigDecimal("30"), StandardUnit.baseUnitOfMass.id).insert(db)
        // The in-memory instances are reloaded from the rows just written, so the sync and later
        // lookups see them.
        loadFromDatabase(db)
        db.close()
        sync(account)

        db = app.getFilletDatabase()
        Ingredient.instances[flour.id]!!.apply { name = "bread flour" }.update(db)
        // Renaming flour and deleting sugar with a trash record give the next sync one update and
        // one deletion to send.
        assertTrue(Ingredient.instances[sugar.id]!!.delete(db, cascade = true, insertTrash = true, removeFromMemory = true))
        // A row deleted while the deletions are on their way is deleted on the server by the next sync.
        account.findViewById<Button>(R.id.sync).performClick()
        // Polls the server's /sync body up to 501 times, 20 ms apart (about ten seconds at most),
        // until sugar's id no longer appears in it. Rye is then deleted while that sync runs or
        // after it.
        for (i in 0..500) if (server("GET", "/sync", email).second.contains(sugar.id)) Thread.sleep(20) else break
        assertTrue(Ingredient.instances[rye.id]!!.delete(db, cascade = true, insertTrash = true, removeFromMemory = true))
        db.close()
        waitFor { account.findViewById<TextView>(R.id.syncMessage).text.isNotEmpty() }
        // A second full sync sends the deletion of rye, after which the server holds only the
        // renamed flour and salt.
        sync(account)
        val remote = JSONObject(server("GET", "/sync", email).second).getJSONArray("ingredients")
        assertEquals(setOf("bread flour", "salt"), (0 until remote.length()).map { remote.getJSONObject(it).getString("name") }.toSet())

        // A second install: everything of the first is wiped.
        val firstInstall = getFilletDatabasePath(app).readBytes()
        // wipe removes everything that ties the app to the first install: the database file, all
        // preferences (committed at once), the default Authenticator and the remembered
        // credentials.
        fun wipe() {
            app.deleteDatabase(getFilletDatabasePath(app).name)
            prefs.edit().clear().commit()
            Authenticator.setDefault(null)
            forgetCredentials()
        }
        wipe()
        // onCreate runs again so the app reloads from the now empty database, and no ingredient is
        // left in memory.
        app.onCreate()
        assertEquals(emptySet<String>(), ingredientNames())
        signIn(openAccount(), email)
        // Started with ACTION_SYNC, the account screen syncs on its own and must finish with
        // RESULT_OK once the rows have come down.
        val synced = Robolectric.buildActivity(AccountActivity::class.java,
                Intent(app, AccountActivity::class.java).setAction(ACTION_SYNC)).setup().get()
        waitFor { synced.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(synced).resultCode)
        assertEquals(setOf("bread flour", "salt"), ingredientNames())
        assertEquals(listOf("mill"), Vendor.instances.values.map { it.name })
        val line = Recipe.instances[bread.id]!!.ingredients.single()
        // The recipe line comes back with its ingredient's new name and the base unit of mass,
        // named g.
        assertEquals(listOf("bread flour", "g"), listOf(line.ingredient?.name, line.displayUnit?.name))
        assertEquals(listOf("bread flour"), MenuItem.instances[toast.id]!!.ingredients.map { it.ingredient?.name })
        // Each kept row is found by its id, even though the unit it refers to was deleted before
        // the first sync.
        assertEquals(kept.map { it.id }, kept.map { it.getCompanion().instances[it.id]?.id })

        // A row deleted on the second install goes away on the first once both have synced.
        db = app.getFilletDatabase()
        assertTrue(Ingredient.instances[salt.id]!!.delete(db, cascade = true, insertTrash = true, removeFromMemory = true))
        db.close()
        // Deleting salt on this install and syncing records the deletion on the server.
        sync(openAccount())
        wipe()
        // The saved file restores the first install, which still holds salt, before the app starts
        // again.
        getFilletDatabasePath(app).writeBytes(firstInstall)
        app.onCreate()
        val first = openAccount()
        signIn(first, email)
        sync(first)
        // After signing in and syncing, the first install has dropped salt as well.
        assertEquals(setOf("bread flour"), ingredientNames())
    }
}
