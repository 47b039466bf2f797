/*
 * Covers menu items end to end under Robolectric: creating, searching, pricing, renaming and
 * deleting them; adding ingredient and recipe components while the food cost and profit follow;
 * the marker on a component that can't be costed and the screens its dialog opens; and publishing
 * synced items as a seller. Data is seeded straight into the database and memory, and screens are
 * walked with the shared helpers. The publishing test also reads the server at REMOTE_URL directly
 * through server and published, and after each test the cached HTTP credentials are dropped.
 */
package com.dordator.fillet

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID

/**
 * Menu items from the home screen: the list, the detail with its components and costs, and publishing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MenuTest {
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Idles first so pending binds finish, then takes the one direct child of a RecyclerView whose
     * name text matches; single fails on none or several.
     */
    private fun row(list: Activity, name: String): View {
        idle()
        return all(list.window.decorView).single { it.parent is RecyclerView && it.findViewById<TextView>(R.id.name).text == name }
    }

    private fun rowText(list: Activity, name: String, id: Int) = row(list, name).findViewById<TextView>(id).text.toString()

    /**
     * Stores a menu item in the database and in memory, as the app would hold it after loading.
     */
    private fun menuItem(name: String, price: String) = app().getFilletDatabase().use { db ->
        MenuItem(app()).apply { this.name = name; this.price = BigDecimal(price); insert(db); addToMemory() }
    }

    private fun openItem(name: String): MenuItemDetailActivity {
        val list = fromHome<MenuListActivity>(R.string.home_menu)
        clickRow(list, name)
        return opened(list)
    }

    @Test
    fun menuItemsAreCreatedFoundPricedRenamedAndDeleted() {
        val list = fromHome<MenuListActivity>(R.string.home_menu)
        for (name in listOf("Tomato Soup", "Salad")) {
            click(list, R.id.newMenuItemButton)
            confirm(name)
            back(opened<MenuItemDetailActivity>(list))
        }
        search(list, "sou")
        assertEquals(listOf("Tomato Soup"), rows(list))
        // An empty query brings back every item in name order, not the order they were made.
        search(list, "")
        assertEquals(listOf("Salad", "Tomato Soup"), rows(list))

        clickRow(list, "Tomato Soup")
        var detail = opened<MenuItemDetailActivity>(list)
        val soup = detail.menuItem
        click(detail, R.id.setPriceButton)
        confirm("12.5")
        // 12.5 is shown as dollars with two decimals.
        assertEquals("$12.50", text(detail, R.id.price))
        menu(detail, R.id.action_rename)
        confirm("Soup")
        assertEquals("Soup", detail.supportActionBar!!.subtitle)
        back(detail)
        // Back on the list, the row shows the new name and price.
        assertEquals("$12.50", rowText(list, "Soup", R.id.price))
        val db = app().getFilletDatabase()
        // A fresh select shows both changes were written, not only held in memory.
        val stored = MenuItem.selectAll(db)[soup.id]!!
        assertEquals("Soup", stored.name)
        assertEquals(0, BigDecimal("12.5").compareTo(stored.price))

        clickRow(list, "Soup")
        detail = opened(list)
        menu(detail, R.id.action_delete)
        confirm()
        finished(detail)
        assertEquals(listOf("Salad"), rows(list))
        assertEquals(listOf("Salad"), MenuItem.selectAll(db).values.map { it.name })
        // Closed by hand because this connection isn't opened with use.
        db.close()
    }

    /** A recipe as the recipe list makes it, yielding one serving, of [kg] kg of [ingredient]. */
    private fun recipe(name: String, ingredient: Ingredient, kg: String) = app().getFilletDatabase().use { db ->
        Recipe(app()).apply {
            this.name = name
            // The recipe's own unit, tied to it by id, serves as its display unit; recipe and unit
            // are each inserted and then put in memory.
            val unit = RecipeUnit(id, app())
            displayUnit = unit
            insert(db); unit.insert(db); addToMemory(); unit.addToMemory()
            RecipeIngredient(ingredient.id, id, StandardUnit.displayUnitOfMass.id, BigDecimal(kg), true).apply { insert(db); addToMemory() }
        }
    }

    /** Adds a component from the detail: picks it by name on the picker that [button] leads to, and gives its amount. */
    private fun add(detail: Activity, button: Int, name: String, amount: String) {
        click(detail, button)
        val screen = opened<Activity>(detail)
        click(screen, R.id.setComponent)
        // setComponent opens a picker that closes itself once a row is picked.
        val picker = opened<Activity>(screen)
        clickRow(picker, name)
        finished(picker)
        type(screen, R.id.amount, amount)
        back(screen)
    }

    /**
     * Opens a component row; with an amount it retypes it and backs out to save, and with null it
     * deletes the component through action_settings and its confirm.
     */
    private fun edit(detail: Activity, row: String, amount: String?) {
        clickRow(detail, row)
        val screen = opened<Activity>(detail)
        if (amount != null) {
            type(screen, R.id.amount, amount)
            back(screen)
        } else {
            menu(screen, R.id.action_settings)
            confirm()
            finished(screen)
        }
    }

    private fun costs(detail: Activity) = listOf(text(detail, R.id.foodCost), text(detail, R.id.profit))

    @Test
    fun componentsAreAddedEditedAndDeletedAndTheCostsFollow() {
        val tomato = ingredient("Tomato")
        app().getFilletDatabase().use { db ->
            VendorIngredient(vendor("Farm").id, tomato.id, BigDecimal(4), true, BigDecimal.ONE, StandardUnit.displayUnitOfMass.id)
                .apply { insert(db); addToMemory() }
        }
        recipe("Stock", tomato, "1")
        menuItem("Soup", "20")
        val detail = openItem("Soup")
        add(detail, R.id.newIngredientButton, "Tomato", "0.5")
        assertEquals("$2.00", rowText(detail, "Tomato", R.id.cost))
        // $2 of the $20 price is a 10% food cost, leaving $18 profit at 90%.
        assertEquals(listOf("$2.00 (10%)", "$18.00 (90%)"), costs(detail))
        edit(detail, "Tomato", "1")
        assertEquals("$4.00", rowText(detail, "Tomato", R.id.cost))

        // The recipe row shows the recipe name after a prefix, so rows are matched by this full
        // text.
        val stock = "\uD83C\uDF72 Stock"
        add(detail, R.id.newRecipeButton, "Stock", "2")
        // One serving of stock holds 1 of tomato at $4, so 2 servings cost $8; with tomato at $4
        // the food cost is $12, 60% of $20.
        assertEquals("$8.00", rowText(detail, stock, R.id.cost))
        assertEquals(listOf("$12.00 (60%)", "$8.00 (40%)"), costs(detail))
        edit(detail, stock, "1")
        // One serving of stock plus the tomato: $4 + $4 = $8, 40%.
        assertEquals(listOf("$8.00 (40%)", "$12.00 (60%)"), costs(detail))

        edit(detail, "Tomato", null)
        assertEquals(listOf(stock), rows(detail))
        // Only the stock is left: $4, 20%, and $16 profit.
        assertEquals(listOf("$4.00 (20%)", "$16.00 (80%)"), costs(detail))
        edit(detail, stock, null)
        assertEquals(emptyList<String>(), rows(detail))
        // With no components the food cost reads N/A while the whole $20 counts as profit.
        assertEquals(listOf("N/A", "$20.00 (100%)"), costs(detail))
        // Both link tables are empty, so each deletion was written.
        app().getFilletDatabase().use { assertEquals(0, MenuItemIngredient.selectAll(it).size + MenuItemRecipe.selectAll(it).size) }
    }

    /**
     * Clicks the row's resolveIssue button and confirms the dialog it shows, which opens the
     * screen for that row's issue.
     */
    private fun fix(detail: Activity, name: String) {
        row(detail, name).findViewById<Button>(R.id.resolveIssue).performClick()
        confirm()
    }

    @Test
    fun aComponentThatCannotBeCostedIsMarkedAndItsDialogLeadsToItsFix() {
        val basil = ingredient("Basil")
        vendor("Farm")
        val pesto = menuItem("Pesto", "10")
        app().getFilletDatabase().use { db ->
            MenuItemIngredient(pesto.id, basil.id, BigDecimal.ONE, StandardUnit.displayUnitOfVolume.id).apply { insert(db); addToMemory() }
        }
        val detail = openItem("Pesto")
        assertEquals("\uD83D\uDCB0 Basil has no price", rowText(detail, "Basil", R.id.cost))
        assertEquals("N/A", text(detail, R.id.foodCost))

        // No price: the dialog opens the price screen for the ingredient.
        fix(detail, "Basil")
        val price = opened<PriceActivity>(detail)
        click(price, R.id.set_vendor)
        val vendors = opened<VendorListActivity>(price)
        clickRow(vendors, "Farm")
        finished(vendors)
        click(price, R.id.set_unit)
        pick(opened(price), "kg")
        type(price, R.id.price, "6")
        type(price, R.id.amount, "1")
        back(price)
        // With a price of 6 per kg the row's issue is now the units, not a missing price.
        assertEquals("\u2696 The unit of Basil cannot be converted to its price's unit", rowText(detail, "Basil", R.id.cost))

        // A price by mass for an amount by volume: the dialog opens the density screen.
        fix(detail, "Basil")
        val density = opened<DensityActivity>(detail)
        click(density, R.id.setMassUnit)
        pick(opened(density), "g")
        click(density, R.id.setVolumeUnit)
        pick(opened(density), "cup")
        type(density, R.id.massAmount, "120")
        type(density, R.id.volumeAmount, "1")
        back(density)
        // Once the amount can be costed, the row shows $3.00, its resolve button is hidden and the
        // food cost is 30% of the $10 price.
        assertEquals("$3.00", rowText(detail, "Basil", R.id.cost))
        assertEquals(View.GONE, row(detail, "Basil").findViewById<Button>(R.id.resolveIssue).visibility)
        assertEquals("$3.00 (30%)", text(detail, R.id.foodCost))
    }

    /**
     * Shared by server and every sign-in in this class, so both use the same account.
     */
    private val password = "secret99"

    /** A request straight to the stand-in server, past the app. */
    private fun server(method: String, path: String, user: String, body: String? = null): String {
        val c = URL("$REMOTE_URL$path").openConnection() as HttpURLConnection
        // An empty Authenticator on this connection alone keeps the default one set by sign-in out
        // of it; the Basic header carries the credentials instead.
        c.setAuthenticator(object : Authenticator() {})
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        body?.let { c.doOutput = true; c.outputStream.use { out -> out.write(it.toByteArray()) } }
        // inputStream is read directly, so a status of 400 or above throws.
        return c.inputStream.bufferedReader().readText()
    }


    /** The JVM keeps the Basic credentials that a host once accepted: none are left for the next sign-in or test class. */
    @After
    fun forgetCachedCredentials() = forgetCredentials()

    /**
     * Maps each published item's name to its public flag from /selling; with a duplicate name the
     * last entry wins.
     */
    private fun published(email: String): Map<String, Boolean> = JSONArray(server("GET", "/selling", email)).let { items ->
        (0 until items.length()).map { items.getJSONObject(it) }.associate { it.getString("name") to it.getBoolean("public") }
    }

    /**
     * Clicks save and waits until the button is enabled again before the caller reads the server.
     */
    private fun save(publish: Activity) {
        click(publish, R.id.saveButton)
        waitFor { publish.findViewById<Button>(R.id.saveButton).isEnabled }
    }

    @Test
    fun aSellerPublishesSyncedMenuItemsAndOthersAreToldToBecomeOne() {
        // A new account of its own, so that the stand-in's sellers stay as they are.
        val email = "menu${UUID.randomUUID().toString().take(8)}@test.example"
        // The new account isn't a seller yet, so publishing shows the start-selling message
        // instead of the publish screen.
        signInFromAccount(email, password, R.id.createFilletID)
        var list = fromHome<MenuListActivity>(R.string.home_menu)
        menu(list, R.id.action_publish)
        assertEquals(app().getString(R.string.start_selling_on_fillet_message),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Makes the account a seller on the server directly, then signs in again so the app takes
        // up the new account details.
        server("PUT", "/account", email, JSONObject().put("isSeller", true).toString())
        val account = signInFromAccount(email, password)
        menuItem("Soup", "8")
        menuItem("Salad", "6")
        // The items are made before the sync, so the server holds them when the publish screen
        // loads.
        click(account, R.id.sync)
        waitFor { text(account, R.id.syncMessage).isNotEmpty() }
        assertEquals(app().getString(R.string.sync_done), text(account, R.id.syncMessage))

        list = fromHome(R.string.home_menu)
        menu(list, R.id.action_publish)
        val publish = opened<MenuPublishActivity>(list)
        waitFor { rows(publish).size == 2 }
        // Tapping a row marks that item public, and only Soup is tapped.
        clickRow(publish, "Soup")
        save(publish)
        assertEquals(mapOf("Soup" to true, "Salad" to false), published(email))
        menu(publish, R.id.action_set_all_public)
        save(publish)
        assertEquals(mapOf("Soup" to true, "Salad" to true), published(email))
        menu(publish, R.id.action_set_all_private)
        save(publish)
        assertEquals(mapOf("Soup" to false, "Salad" to false), published(email))
    }
}
