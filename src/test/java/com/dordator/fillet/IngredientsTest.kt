/*
 * Drives the app's screens under Robolectric the way a user would, and tests the ingredient
 * screens with those helpers. fromHome taps a home button, opened builds the child screen from the
 * parent's last started intent, and finished passes the child's result back to the parent saved in
 * callers. A screen opened for a result must later go through finished, directly or through back
 * or pick, or its entry stays in callers. Lookups walk the view tree with all and take each direct
 * child of a RecyclerView as a row named by its first TextView. The tests check the screens, the
 * database rows and the in-memory instances.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.time.Duration
import java.util.UUID

// Helpers for driving the screens as a user does, shared with the other tests.

private val callers = mutableMapOf<Activity, Pair<Activity, Intent>>()

/**
 * Runs main-looper tasks due within the next 50 ms of Robolectric's simulated clock.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** Runs the main looper until done() holds: the stand-ins answer on Volley's and the AMQP client's threads. */
internal fun waitFor(done: () -> Boolean) {
    // Wall-clock deadline of 20 s; once it passes, the assertion fails the test instead of looping
    // forever.
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // The sleep gives the background threads real time to answer; the idle then runs the
        // callbacks they posted to the main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    // Runs whatever is still queued after done() first holds.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The JVM, unlike Android, keeps the Basic credentials that a host once accepted: forgets them. */
internal fun forgetCredentials() {
    // Reflection replaces the JDK's HTTP authentication cache with a new, empty AuthCacheImpl.
    val http = "sun.net.www.protocol.http"
    Class.forName("$http.AuthCacheValue").getMethod("setAuthCache", Class.forName("$http.AuthCache"))
        .invoke(null, Class.forName("$http.AuthCacheImpl").getConstructor().newInstance())
}

/**
 * Pre-order list: the root first, then each child's subtree in child order.
 */
internal fun all(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

/** Opens the home screen and taps the button with this label. */
internal fun <T : Activity> fromHome(label: Int): T {
    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // single() throws if no button, or more than one, shows the label's text.
    all(home.window.decorView).filterIsInstance<Button>().single { it.text == home.getString(label) }.performClick()
    return opened(home)
}

/** The screen that [parent] started last, built from its intent; one started for a result knows its caller. */
internal fun <T : Activity> opened(parent: Activity): T {
    idle()
    // Takes the next recorded start from the parent's shadow; a plain startActivity shows a
    // negative request code, so only starts for a result are recorded below.
    val started = shadowOf(parent).nextStartedActivityForResult
    // The intent is passed on, so the child can read its extras; setup() takes the child through
    // create, start and resume.
    val child = Robolectric.buildActivity(Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java), started.intent).setup().get()
    if (started.requestCode >= 0) {
        // Makes the child's getCallingActivity return the parent, and keeps the parent and request
        // intent for finished.
        shadowOf(child).setCallingActivity(parent.componentName)
        callers[child] = parent to started.intent
    }
    idle()
    @Suppress("UNCHECKED_CAST")
    return child as T
}

/** Hands the result of a finished screen to the one that started it. */
internal fun finished(child: Activity) {
    idle()
    // Fails unless the child called finish().
    assertTrue(child.isFinishing)
    // The !! throws if the child was not opened for a result through opened, or was already
    // finished once.
    val (parent, intent) = callers.remove(child)!!
    // Delivers the result code and data to the parent's onActivityResult for the request made with
    // this intent.
    shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    idle()
}

/** Signs in, or registers, from the account screen, as on a new device. */
internal fun signInFromAccount(email: String, password: String, button: Int = R.id.signIn): AccountActivity {
    // Done first, so the request sends the typed credentials and not ones the JVM kept from an
    // earlier test.
    forgetCredentials()
    val account = fromHome<AccountActivity>(R.string.home_account)
    // The button defaults to sign-in; the caller passes another id to register instead.
    click(account, button)
    val screen = opened<Activity>(account)
    type(screen, R.id.editEmailAddress, email)
    type(screen, R.id.editPassword, password)
    click(screen, R.id.createFilletID)
    // The answer arrives on a network thread, so the helper polls until the screen finishes
    // itself.
    waitFor { screen.isFinishing }
    finished(screen)
    return account
}

internal fun back(child: Activity) {
    // Back is expected to set the result and finish; finished asserts the finishing and hands the
    // result back.
    child.onBackPressed()
    finished(child)
}

internal fun click(activity: Activity, id: Int) {
    activity.findViewById<View>(id).performClick()
    idle()
}

/**
 * Sets the text without idling the looper.
 */
internal fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

internal fun menu(activity: Activity, id: Int) {
    // A RoboMenuItem carrying only the id goes straight to the screen's option handler, as if the
    // menu entry were tapped.
    activity.onOptionsItemSelected(RoboMenuItem(id))
    idle()
}

/** Types into the text field of the dialog on screen, if given, and confirms it. */
internal fun confirm(text: String? = null) {
    // The cast fails if the newest dialog is not a support AlertDialog.
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    // A null text skips typing; otherwise the dialog must hold exactly one EditText.
    text?.let { all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(it) }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** The first text of each row in the screen's lists. */
internal fun rows(activity: Activity): List<String> {
    idle()
    // Rows from every list on screen are joined in tree order, and only rows the RecyclerView has
    // laid out are seen.
    return all(activity.window.decorView).filter { it.parent is RecyclerView }
        .map { row -> all(row).filterIsInstance<TextView>().first().text.toString() }
}

internal fun clickRow(activity: Activity, text: String) {
    idle()
    // Fails unless exactly one row has this text as its first TextView.
    all(activity.window.decorView).single { it.parent is RecyclerView && all(it).filterIsInstance<TextView>().first().text == text }
        .performClick()
    idle()
}

internal fun search(activity: Activity, query: String) {
    // submit is false, so only the query-text listener reacts, the same way it does to typing.
    all(activity.window.decorView).filterIsInstance<SearchView>().single().setQuery(query, false)
}

/** Picks a unit on the unit select screen. */
internal fun pick(picker: Activity, unitName: String) {
    // Tapping the row is expected to finish the picker, whose result then goes back to the screen
    // that opened it.
    clickRow(picker, unitName)
    finished(picker)
}

/**
 * Saves the ingredient and adds it to memory directly, skipping the screens; use closes the
 * handle.
 */
internal fun ingredient(name: String): Ingredient = app().getFilletDatabase().use { db ->
    Ingredient(app()).apply { this.name = name; insert(db); addToMemory() }
}

internal fun vendor(name: String): Vendor = app().getFilletDatabase().use { db -> Vendor(name).apply { insert(db); addToMemory() } }

internal fun app() = RuntimeEnvironment.getApplication()

/**
 * Finds the list row whose name field matches exactly and returns its lowest-cost text.
 */
internal fun cost(list: Activity, name: String): String {
    idle()
    val row = all(list.window.decorView).single { it.parent is RecyclerView && it.findViewById<TextView>(R.id.name).text == name }
    return row.findViewById<TextView>(R.id.lowestCost).text.toString()
}

/**
 * The tall h1000dp screen gives the lists room to lay out every row, so rows and clickRow can see
 * them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class IngredientsTest {

    @Test
    fun ingredientsAreCreatedFoundRenamedAndDeletedIntoTheTrash() {
        val list = fromHome<IngredientListActivity>(R.string.home_ingredients)
        // Confirming the new-ingredient dialog with no name must create nothing.
        click(list, R.id.newIngredientButton)
        confirm()
        assertTrue(Ingredient.instances.isEmpty())
        for (name in listOf("Sea Salt", "Flour")) {
            click(list, R.id.newIngredientButton)
            confirm(name)
            // Each named ingredient opens its detail screen, which is closed again with back.
            back(opened<IngredientDetailActivity>(list))
        }
        // Lowercase "sal" matching "Sea Salt" means the filter ignores case.
        search(list, "sal")
        assertEquals(listOf("Sea Salt"), rows(list))
        search(list, "")
        // An empty query shows every ingredient again, sorted by name.
        assertEquals(listOf("Flour", "Sea Salt"), rows(list))

        // A price and a unit of the ingredient, and a sync that puts all of it on the server.
        val salt = Ingredient.instances.values.single { it.name == "Sea Salt" }
        val db = app().getFilletDatabase()
        val price = VendorIngredient(vendor("Mill").id, salt.id, BigDecimal.ONE, displayAmount = BigDecimal.ONE,
            displayUnit = StandardUnit.displayUnitOfMass.id).apply { insert(db) }
        val unit = salt.newAbstractUnit("Bag").apply { insert(db) }
        // Marking the rows synced means deleting them must record their ids in the trash, as
        // checked at the end.
        db.setAllSynced()
        // Reloads memory from the database, so the price and unit saved just now belong to the
        // salt in memory.
        loadFromDatabase(db)

        clickRow(list, "Sea Salt")
        val detail = opened<IngredientDetailActivity>(list)
        menu(detail, R.id.action_rename)
        confirm("Fine Salt")
        assertEquals("Fine Salt", detail.supportActionBar!!.subtitle)
        // Reads the database directly to check that the rename was saved, not only shown.
        assertEquals("Fine Salt", Ingredient.selectAll(db)[salt.id]!!.name)

        menu(detail, R.id.action_delete)
        confirm()
        finished(detail)
        assertEquals(listOf("Flour"), rows(list))
        assertEquals(listOf("Flour"), Ingredient.selectAll(db).values.map { it.name })
        // Deleting the ingredient also deletes its price and its unit.
        assertTrue(VendorIngredient.selectAll(db).isEmpty() && IngredientUnit.selectAll(db).isEmpty())
        db.close()
        val trash = Trash.snapshot(app())
        assertEquals(salt.id, trash.getJSONArray("ingredients").getString(0))
        assertEquals(price.id, trash.getJSONArray("vendorIngredients").getString(0))
        assertEquals(unit.id, trash.getJSONArray("units").getString(0))
    }

    @Test
    fun anIngredientsUnitsAreAddedEditedAndDeleted() {
        val flour = ingredient("Flour")
        val list = fromHome<IngredientListActivity>(R.string.home_ingredients)
        clickRow(list, "Flour")
        val detail = opened<IngredientDetailActivity>(list)
        click(detail, R.id.newAbstractUnitButton)
        var edit = opened<UnitEditActivity>(detail)
        type(edit, R.id.unitName, "Bag")
        click(edit, R.id.changeMassUnit)
        pick(opened(edit), "kg")
        type(edit, R.id.massAmount, "2")
        click(edit, R.id.changeVolumeUnit)
        pick(opened(edit), "L")
        type(edit, R.id.volumeAmount, "3")
        back(edit)
        val bag = flour.units.single()
        // The amounts are stored in base units: 2 kg becomes 2000 and 3 L becomes 3000.
        assertEquals(0, BigDecimal(2000).compareTo(bag.mass))
        assertEquals(0, BigDecimal(3000).compareTo(bag.volume))
        assertEquals(listOf("Bag"), rows(detail))

        clickRow(detail, "Bag")
        edit = opened(detail)
        assertEquals("kg", edit.findViewById<TextView>(R.id.massUnit).text)
        type(edit, R.id.massAmount, "2.5")
        back(edit)
        // Changing the amount to 2.5 while kg is still chosen saves 2500.
        assertEquals(0, BigDecimal(2500).compareTo(app().getFilletDatabase().use { IngredientUnit.selectAll(it) }[bag.id]!!.mass))

        clickRow(detail, "Bag")
        edit = opened(detail)
        // On the unit edit screen this menu item deletes the unit after the dialog is confirmed.
        menu(edit, R.id.action_settings)
        confirm()
        finished(edit)
        assertTrue(flour.units.isEmpty() && rows(detail).isEmpty())
        assertTrue(app().getFilletDatabase().use { IngredientUnit.selectAll(it) }.isEmpty())
    }

    @Test
    fun densityAndEdiblePortionShowOnTheIngredient() {
        val rice = ingredient("Rice")
        val list = fromHome<IngredientListActivity>(R.string.home_ingredients)
        clickRow(list, "Rice")
        val detail = opened<IngredientDetailActivity>(list)
        menu(detail, R.id.action_details)
        val more = opened<IngredientDetailMoreActivity>(detail)
        click(more, R.id.setDensityButton)
        val density = opened<DensityActivity>(more)
        click(density, R.id.setMassUnit)
        pick(opened(density), "g")
        click(density, R.id.setVolumeUnit)
        pick(opened(density), "cup")
        type(density, R.id.massAmount, "120")
        type(density, R.id.volumeAmount, "1")
        back(density)
        // 120 g per 1 cup gives 0.5, which is grams per millilitre if a cup is counted as 240 mL.
        assertEquals(0, BigDecimal("0.5").compareTo(rice.density))
        assertEquals("120 g = 1 cup", more.findViewById<TextView>(R.id.densityValue).text.toString())

        click(more, R.id.setEdiblePortionButton)
        // A seek bar value of 75 becomes "75%" on screen and 0.75 in the database.
        all((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).filterIsInstance<SeekBar>().single().progress = 75
        confirm()
        assertEquals("75%", more.findViewById<TextView>(R.id.ediblePortionValue).text.toString())
        assertEquals(0, BigDecimal("0.75").compareTo(app().getFilletDatabase().use { Ingredient.selectAll(it) }[rice.id]!!.ediblePortion))
    }

    private fun addPrice(detail: Activity, vendor: String, price: String, amount: String, unit: String) {
        click(detail, R.id.newPriceButton)
        val screen = opened<PriceActivity>(detail)
        click(screen, R.id.set_vendor)
        // Tapping a row on the vendor list finishes it with the chosen vendor.
        val vendors = opened<VendorListActivity>(screen)
        clickRow(vendors, vendor)
        finished(vendors)
        click(screen, R.id.set_unit)
        pick(opened(screen), unit)
        type(screen, R.id.price, price)
        type(screen, R.id.amount, amount)
        back(screen)
    }

    @Test
    fun pricesAreAddedEditedAndDeletedAndTheListShowsTheLowestCost() {
        val salt = ingredient("Salt")
        vendor("Mill")
        vendor("Farm")
        val list = fromHome<IngredientListActivity>(R.string.home_ingredients)
        clickRow(list, "Salt")
        var detail = opened<IngredientDetailActivity>(list)
        addPrice(detail, "Mill", "10", "1", "kg")
        addPrice(detail, "Farm", "12", "3", "lb")
        // The prices list is sorted by vendor name.
        assertEquals(listOf("Farm", "Mill"), rows(detail))
        back(detail)
        // $12 for 3 lb costs less a gram than $10 for 1 kg.
        assertEquals("$12.00 / 3 lb", cost(list, "Salt"))

        clickRow(list, "Salt")
        detail = opened(list)
        clickRow(detail, "Farm")
        var screen = opened<PriceActivity>(detail)
        assertEquals("12", screen.findViewById<EditText>(R.id.price).text.toString())
        type(screen, R.id.price, "15")
        back(screen)
        back(detail)
        // At $15, 3 lb (about 1361 g) costs about 1.1 cents a gram, now above $10 for 1000 g at 1
        // cent a gram.
        assertEquals("$10.00 / 1 kg", cost(list, "Salt"))

        clickRow(list, "Salt")
        detail = opened(list)
        clickRow(detail, "Mill")
        screen = opened(detail)
        menu(screen, R.id.action_settings)
        confirm()
        finished(screen)
        assertEquals(listOf("Farm"), rows(detail))
        back(detail)
        // With Mill's price deleted, Farm's $15 for 3 lb is the only price left.
        assertEquals("$15.00 / 3 lb", cost(list, "Salt"))
        assertEquals(1, app().getFilletDatabase().use { VendorIngredient.selectAll(it) }.size)
        // The deleted price must be gone from the in-memory ingredient as well as from the table.
        assertEquals(1, salt.prices.size)
    }

    @Test
    fun theLowestCostComparesPricesInTheIngredientsOwnUnitsByTheirMass() {
        val salt = ingredient("Salt")
        val mill = vendor("Mill")
        app().getFilletDatabase().use { db ->
            for ((name, grams, price) in listOf(Triple("Bag", 500, "3"), Triple("Box", 1000, "8"))) {
                // The unit's mass is 500 or 1000, with no volume, so only mass can compare the two
                // prices.
                val unit = IngredientUnit(UUID.randomUUID().toString(), name, salt.id, currentTimestamp(), null, null, BigDecimal(grams), null)
                unit.insert(db)
                // The screens read the in-memory instances, so each row is added to memory as well
                // as saved.
                unit.addToMemory()
                VendorIngredient(mill.id, salt.id, BigDecimal(price), true, BigDecimal.ONE, unit.id).apply { insert(db); addToMemory() }
            }
        }
        // $3 for 500 g costs less a gram than $8 for 1000 g.
        assertEquals("$3.00 / 1 Bag", cost(fromHome(R.string.home_ingredients), "Salt"))
    }

    @Test
    fun aUnitIsPickedFromTheStandardOnesOrTheIngredientsOwnOrANewOne() {
        ingredient("Oil")
        val list = fromHome<IngredientListActivity>(R.string.home_ingredients)
        clickRow(list, "Oil")
        val detail = opened<IngredientDetailActivity>(list)
        click(detail, R.id.newPriceButton)
        val price = opened<PriceActivity>(detail)
        click(price, R.id.set_unit)
        var picker = opened<UnitSelectActivity>(price)
        // The tab at index 2 lists the standard units, masses then volumes, each from smallest to
        // largest.
        picker.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertEquals(listOf("mcg", "mg", "g", "oz", "lb", "kg", "mL", "tsp", "tbsp", "fl oz", "dL", "cup", "pt", "qt", "L", "gal"),
            rows(picker))
        click(picker, R.id.newAbstractUnitButton)
        val edit = opened<UnitEditActivity>(picker)
        type(edit, R.id.unitName, "Bottle")
        back(edit)
        // A unit created from the picker is added at the end of its list.
        assertEquals("Bottle", rows(picker).last())
        pick(picker, "Bottle")
        assertEquals("Bottle", price.findViewById<TextView>(R.id.unit).text)

        click(price, R.id.set_unit)
        picker = opened(price)
        pick(picker, "L")
        assertEquals("L", price.findViewById<TextView>(R.id.unit).text)
    }
}
