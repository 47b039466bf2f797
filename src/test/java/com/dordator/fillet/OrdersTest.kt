/*
 * Drives the order and shipping-destination screens end to end under Robolectric, signed in as ann
 * before each test, with network calls going to the server the app is built against. Screens are
 * chained by hand: the click that launches a screen comes first, then next takes the intent the
 * current activity recorded as started and builds that activity, and back hands a finished child's
 * result to its parent. View lookups walk the whole view tree through all, views and texts. row
 * scrolls a RecyclerView one position at a time so each row is bound before its text is matched,
 * and the random tag in vendor and destination names lets a test find its own rows among
 * everything else the lists show.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.math.BigDecimal
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Purchase orders and shipping destinations, against the stand-in server, signed in as ann.
 */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * A getter, so each use asks Robolectric for the current application instead of keeping one
     * reference.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The first six characters of a random UUID, for example "3f9a1c", appended to names created
     * by this test instance.
     */
    private val tag = UUID.randomUUID().toString().take(6)

    @Before
    fun signIn() {
        // Saves ann's credentials and account details, including the 12 Market Street address that
        // the order details screen is expected to show.
        app.saveCredentials("ann@kitchen.example", "annpass1")
        app.saveAccountDetails(JSONObject("""{"address": "12 Market Street", "subscribed": false,
            "verification": {"email": true}, "isSeller": false, "isReadOnly": false}"""))
        // A JVM-wide authenticator; startOrderSyncsFirstThenSendsOnePerVendor sets it to null
        // partway through, so each test reinstalls ann's here.
        Authenticator.setDefault(getAuthenticator("ann@kitchen.example", "annpass1"))
        // The JVM keeps the Basic credentials that another test class's account had.
        forgetCredentials()
    }


    /**
     * Each call takes one started intent from the queue, so calls must come in the same order as
     * the launches; it fails unless that intent names cls.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Hands the finished child's result to the activity that started it. */
    private fun back(child: Activity, parent: Activity) =
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

    /**
     * Lists v and all its descendants depth-first, parents before children; a view that is not a
     * ViewGroup yields only itself.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    /**
     * Buttons and EditTexts extend TextView, so their labels and typed text are included too.
     */
    private fun texts(v: View) = views<TextView>(v).map { it.text.toString() }

    /**
     * Returns the first bound row whose TextViews contain text as a substring, or null after every
     * position has been tried; as a side effect the list is left scrolled to the match or to the
     * end.
     */
    private fun row(list: RecyclerView, text: String): View? = (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { i ->
        list.scrollToPosition(i)
        // Idling lets the RecyclerView lay out and bind the row at the new scroll position before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, and
        // such a position is skipped.
        list.findViewHolderForAdapterPosition(i)?.itemView?.takeIf { row -> texts(row).any { text in it } }
    }

    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** AlertDialog hands a button's click to its listener through the main looper. */
    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only while the latest dialog is showing and one of its TextViews contains text.
     */
    private fun dialogShows(text: String) = dialog().isShowing && text in texts(dialog().window!!.decorView)

    private fun openOrders(): OrdersMainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Matches the home screen button whose label is exactly "Orders".
        views<Button>(home.window.decorView).first { it.text == "Orders" }.performClick()
        return next(home, OrdersMainActivity::class.java)
    }

    /**
     * The pager position doubles as the fragment's type, so ORDERS_PENDING and ORDERS_HISTORY
     * select both the tab and the OrderSelectFragment whose list is returned.
     */
    private fun tab(orders: OrdersMainActivity, position: Int): RecyclerView {
        orders.findViewById<ViewPager>(R.id.container).currentItem = position
        // Idling lets the pager create and attach the fragment for the new tab before it is
        // searched for.
        shadowOf(Looper.getMainLooper()).idle()
        return orders.supportFragmentManager.fragments.filterIsInstance<OrderSelectFragment>()
            .first { it.type == position }.view!!.findViewById(R.id.recycler_view)
    }

    /** Sends one order for vendorName through the review screen. */
    private fun sendOrder(vendorName: String) {
        // The kg unit's id, looked up by name among the standard units.
        val kg = StandardUnit.standardUnits.values.first { it.name == "kg" }.id
        // One line of 3 kg of salmon; the tests that use this helper later expect "3 kg" and
        // "$12.00" on screen.
        val item = OrderItemRequest("salmon", 3.0, "kg", 12.0, 4.0, 12.0, 1.0, "kg", kg, "price-1", kg, "ingredient-1")
        val order = OrderRequest(UUID.randomUUID().toString(), vendorName, 12.0, 12.0, "", null, null, arrayOf(item), mutableSetOf())
        // Opens the review screen directly with the order under ORDER_ITEMS, skipping vendor and
        // item selection.
        val intent = android.content.Intent(app, OrderFinalizeActivity::class.java).putExtra("ORDER_ITEMS", arrayOf(order))
        val finalize = Robolectric.buildActivity(OrderFinalizeActivity::class.java, intent).setup().get()
        finalize.findViewById<Button>(R.id.send).performClick()
        // Confirms the send prompt that the send button opened.
        press(DialogInterface.BUTTON_POSITIVE)
        // The success message appears in a new dialog once the server has answered.
        waitFor { dialogShows("Your orders were sent.") }
    }

    @Test
    fun seeOrdersInTabsAndOpenOne() {
        sendOrder("Dock Fish $tag")
        val orders = openOrders()
        val pending = tab(orders, ORDERS_PENDING)
        // The pending list fills after a network load, so the test waits for the row to appear.
        waitFor { row(pending, "Dock Fish $tag") != null }
        // The row shows the order's status, item count and total, all from the single 12.0 line
        // sent above.
        assertTrue(texts(row(pending, "Dock Fish $tag")!!).containsAll(listOf("New", "1 item", "$12.00")))

        row(pending, "Dock Fish $tag")!!.performClick()
        val details = next(orders, OrderDetailsActivity::class.java)
        waitFor { details.findViewById<TextView>(R.id.vendorName).text == "Dock Fish $tag" }
        val shown = texts(details.window.decorView)
        // The reference and creation date are assigned outside the test, so they are read from the
        // orders the list loaded.
        val order = orders.allOrders.first { it.vendorName == "Dock Fish $tag" }
        assertTrue(shown.containsAll(listOf("Reference #${order.reference}", "$12.00", "1 item", "12 Market Street",
            order.formattedDateCreated(), "New", "salmon", "3 kg")))
    }

    @Test
    fun markOrderCompletedMovesItToHistory() {
        sendOrder("Bay Fish $tag")
        val orders = openOrders()
        val pending = tab(orders, ORDERS_PENDING)
        waitFor { row(pending, "Bay Fish $tag") != null }
        row(pending, "Bay Fish $tag")!!.performClick()
        // Built step by step instead of through next, so that a menu action can be chosen after
        // create but before the details have loaded.
        val screen = Robolectric.buildActivity(OrderDetailsActivity::class.java, shadowOf(orders).nextStartedActivity).create()
        // Chosen before the details arrive, the action does nothing yet.
        screen.get().onOptionsItemSelected(RoboMenuItem(R.id.action_settings_mark_order_as_completed))
        val details = screen.start().postCreate(null).resume().visible().get()
        waitFor { details.findViewById<TextView>(R.id.vendorName).text == "Bay Fish $tag" }

        details.onOptionsItemSelected(RoboMenuItem(R.id.action_settings_mark_order_as_completed))
        // Completion is confirmed by the "Fillet" log message that names this order's id.
        waitFor { ShadowLog.getLogsForTag("Fillet").any { it.msg == "updated order ${details.order.id}" } }
        details.finish()
        // The result goes back to the orders screen, whose tabs then show the order in its new
        // place.
        back(details, orders)
        val history = tab(orders, ORDERS_HISTORY)
        waitFor { row(history, "Bay Fish $tag") != null }
        // The completed order no longer appears in the pending tab.
        assertEquals(null, row(tab(orders, ORDERS_PENDING), "Bay Fish $tag"))
    }

    @Test
    fun startOrderSyncsFirstThenSendsOnePerVendor() {
        val db = app.getFilletDatabase()
        // Two vendors, each with one ingredient at a unit price per kg: Fresh Fish sells salmon at
        // 4 and has no email, while Green Farm sells carrots at 3 and has an email.
        val vendor = Vendor("Fresh Fish $tag").apply { insert(db); addToMemory() }
        val salmon = Ingredient(app).apply { name = "salmon"; insert(db); addToMemory() }
        val kg = StandardUnit.standardUnits.values.first { it.name == "kg" }.id
        VendorIngredient(vendor.id, salmon.id, BigDecimal(4), true, BigDecimal.ONE, kg).apply { insert(db); addToMemory() }
        val farm = Vendor("Green Farm $tag").apply { email = "farm@green.example"; insert(db); addToMemory() }
        val carrots = Ingredient(app).apply { name = "carrots"; insert(db); addToMemory() }
        VendorIngredient(farm.id, carrots.id, BigDecimal(3), true, BigDecimal.ONE, kg).apply { insert(db); addToMemory() }

        // Unsynced local changes: the sync dialog leads to the account screen's sync.
        val orders = openOrders()
        // Because of the unsynced local records just inserted, the new-order button first asks to
        // sync.
        orders.findViewById<Button>(R.id.newOrderButton).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        val sync = shadowOf(orders).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, sync.component!!.className)
        // The account screen is opened with the sync action instead of its usual view.
        assertEquals(ACTION_SYNC, sync.action)
        db.close()
        val account = Robolectric.buildActivity(AccountActivity::class.java, sync).setup().get()
        // The account screen finishes once the sync is done, and its result is then passed back to
        // the orders screen.
        waitFor { account.isFinishing }
        back(account, orders)

        // Synced: pick two vendors, giving one the email it lacks.
        orders.findViewById<Button>(R.id.newOrderButton).performClick()
        val vendors = next(orders, OrderVendorListSelectMultipleActivity::class.java)
        val vendorList = vendors.findViewById<RecyclerView>(R.id.vendor_list_recycler_view)
        // The checkbox in the Fresh Fish row; checking a vendor without an email opens a dialog
        // that asks for one.
        val fishBox = views<CheckBox>(row(vendorList, "Fresh Fish $tag")!!).first()
        // A dismissed email dialog, and an email the server refuses (signed out), leave the vendor to be checked again.
        fishBox.performClick()
        dialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling the email dialog leaves the box enabled and unchecked.
        assertTrue(fishBox.isEnabled)
        // Removing the authenticator and the cached credentials makes the server refuse the email
        // update.
        Authenticator.setDefault(null)
        forgetCredentials()
        fishBox.performClick()
        views<EditText>(dialog().window!!.decorView).first().setText("orders@freshfish.example")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { fishBox.isEnabled }
        // After the refusal, the vendor held in memory still has no email.
        assertEquals(null, Vendor.instances[vendor.id]!!.email)
        Authenticator.setDefault(getAuthenticator("ann@kitchen.example", "annpass1"))
        fishBox.performClick()
        views<EditText>(dialog().window!!.decorView).first().setText("orders@freshfish.example")
        press(DialogInterface.BUTTON_POSITIVE)
        // Select products becomes enabled once the email has been saved and the vendor is checked.
        waitFor { vendors.findViewById<Button>(R.id.selectProducts).isEnabled }
        assertEquals("orders@freshfish.example", Vendor.instances[vendor.id]!!.email)
        views<CheckBox>(row(vendorList, "Green Farm $tag")!!).first().performClick()
        vendors.findViewById<Button>(R.id.selectProducts).performClick()

        // Amounts per item, with the total following. Opened without vendors and turned, the screen shows an empty list.
        Robolectric.buildActivity(OrderItemsSelectActivity::class.java).setup().recreate()
        // The bare items screen built above started nothing from vendors, so next still finds the
        // one that selectProducts started.
        val items = next(vendors, OrderItemsSelectActivity::class.java)
        val itemList = items.findViewById<RecyclerView>(R.id.recycler_view)
        views<EditText>(row(itemList, "salmon")!!).first().setText("3")
        // 3 kg of salmon at 4 gives $12.00; adding 2 kg of carrots at 3 gives 12 + 6 = $18.00.
        assertEquals("$12.00", items.findViewById<TextView>(R.id.total).text.toString())
        views<EditText>(row(itemList, "carrots")!!).first().setText("2")
        assertEquals("$18.00", items.findViewById<TextView>(R.id.total).text.toString())
        items.findViewById<Button>(R.id.reviewOrder).performClick()

        // Review: notes, a new shipping destination picked from the list, the items.
        val finalize = next(items, OrderFinalizeActivity::class.java)
        assertEquals("Total: $18.00", finalize.findViewById<TextView>(R.id.total).text.toString())
        // Each vendor becomes a separate order row on the review screen, with its own notes field
        // and location button.
        val orderRow = row(finalize.findViewById(R.id.recycler_view), "Fresh Fish $tag")!!
        orderRow.findViewById<EditText>(R.id.notes).setText("Back door please")
        orderRow.findViewById<Button>(R.id.setLocation).performClick()
        // Accepts the location dialog, which leads to the destination list.
        press(DialogInterface.BUTTON_POSITIVE)
        val picker = next(finalize, ShippingLocationsMainActivity::class.java)
        // Gives the picker a calling activity, as a start for a result would.
        shadowOf(picker).setCallingActivity(finalize.componentName)
        picker.findViewById<Button>(R.id.newShippingLocationButton).performClick()
        // The dialog's first field is the name and its second is the address.
        views<EditText>(dialog().window!!.decorView).let { it[0].setText("Dock $tag"); it[1].setText("3 Pier Road") }
        press(DialogInterface.BUTTON_POSITIVE)
        val destinations = picker.findViewById<RecyclerView>(R.id.my_recycler_view)
        waitFor { row(destinations, "Dock $tag") != null }
        row(destinations, "Dock $tag")!!.performClick()
        // The chosen destination goes back to the review screen as the picker's result.
        back(picker, finalize)
        // The Fresh Fish row now names its destination.
        assertTrue("Deliver to: Dock $tag" in texts(orderRow))

        finalize.onOptionsItemSelected(RoboMenuItem(R.id.action_view_items))
        val viewItems = next(finalize, OrderFinalizeViewItemsActivity::class.java)
        // Each line shows its amount and its line total: 3 × 4 = $12.00 and 2 × 3 = $6.00.
        assertTrue(texts(viewItems.window.decorView).containsAll(listOf("salmon", "3 kg", "$12.00", "carrots", "2 kg", "$6.00")))

        // Backing out of the confirmation leaves send usable.
        finalize.findViewById<Button>(R.id.send).performClick()
        dialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(finalize.findViewById<Button>(R.id.send).isEnabled)

        // Send: the order exists on the server and shows in the pending tab.
        finalize.findViewById<Button>(R.id.send).performClick()
        // Confirms the send.
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor { dialogShows("Your orders were sent.") }
        // Dismisses the success dialog.
        press(DialogInterface.BUTTON_POSITIVE)
        // Results go back along the chain in the reverse order of opening, ending at the orders
        // screen.
        back(finalize, items)
        back(items, vendors)
        back(vendors, orders)
        val pending = tab(orders, ORDERS_PENDING)
        waitFor { row(pending, "Fresh Fish $tag") != null && row(pending, "Green Farm $tag") != null }
        val fish = orders.allOrders.first { it.vendorName == "Fresh Fish $tag" }
        // Notes and a destination were set only on the Fresh Fish order, so the Green Farm order
        // has no destination.
        assertEquals("Back door please", fish.notes)
        assertEquals("Dock $tag", fish.destination!!.name)
        // The $18.00 review total is split by vendor into 12 and 6.
        assertEquals(12.0, fish.total, 0.0)
        val greens = orders.allOrders.first { it.vendorName == "Green Farm $tag" }
        assertEquals(null, greens.destination)
        assertEquals(6.0, greens.total, 0.0)
    }

    @Test
    fun notesStayWithTheirOrderWhileScrolling() {
        // Eight orders with no items, so that the review list has more rows than a single screen
        // may show.
        val orders = (1..8).map { OrderRequest(UUID.randomUUID().toString(), "Vendor $it", 1.0, 1.0, "", null, null, emptyArray(), mutableSetOf()) }
        val intent = android.content.Intent(app, OrderFinalizeActivity::class.java).putExtra("ORDER_ITEMS", orders.toTypedArray())
        val finalize = Robolectric.buildActivity(OrderFinalizeActivity::class.java, intent).setup().get()
        val list = finalize.findViewById<RecyclerView>(R.id.recycler_view)
        row(list, "Vendor 1")!!.findViewById<EditText>(R.id.notes).setText("Ring twice")
        // Scrolls through every position to the last row; the note typed into row 0 must still be
        // held by the adapter's first order.
        row(list, "Vendor 8")
        assertEquals("Ring twice", (list.adapter as OrderFinalizeAdapter).orders[0].notes)
    }

    @Test
    fun shippingDestinationsCreateEditDelete() {
        // One with a country, which the form leaves out, as another client creates it.
        val dock = (URL("$REMOTE_URL/destinations").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("""{"name": "Dock $tag", "address": "1 Quay", "country": "NZ"}""".toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText()).getString("id")
        }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        views<Button>(home.window.decorView).first { it.text == "Destinations" }.performClick()
        val list = next(home, ShippingLocationsMainActivity::class.java)
        list.findViewById<Button>(R.id.newShippingLocationButton).performClick()
        // The first field is the name and the second is the address, as in the picker above.
        views<EditText>(dialog().window!!.decorView).let { it[0].setText("Yard $tag"); it[1].setText("7 Side Street") }
        press(DialogInterface.BUTTON_POSITIVE)
        val rows = list.findViewById<RecyclerView>(R.id.my_recycler_view)
        waitFor { row(rows, "Yard $tag") != null }
        assertTrue("7 Side Street" in texts(row(rows, "Yard $tag")!!))

        row(rows, "Yard $tag")!!.performClick()
        val detail = next(list, ShippingLocationDetailActivity::class.java)
        val save = detail.findViewById<Button>(R.id.saveButton)
        // Save stays disabled until the destination has loaded.
        waitFor { save.isEnabled }
        detail.findViewById<EditText>(R.id.editName).setText("Gate $tag")
        save.performClick()
        // Save becomes enabled again once the rename has been saved.
        waitFor { save.isEnabled }
        back(detail, list)
        waitFor { row(rows, "Gate $tag") != null }
        // The renamed destination replaces the old name in the list.
        assertEquals(null, row(rows, "Yard $tag"))

        row(rows, "Gate $tag")!!.performClick()
        val again = next(list, ShippingLocationDetailActivity::class.java)
        // Delete, like save, waits for the destination to load before it can be used.
        waitFor { again.findViewById<Button>(R.id.deleteButton).isEnabled }
        again.findViewById<Button>(R.id.deleteButton).performClick()
        waitFor { again.isFinishing }
        // The list still shows the deleted one: its screen cannot load it, and the controls come back.
        row(rows, "Gate $tag")!!.performClick()
        val gone = next(list, ShippingLocationDetailActivity::class.java)
        waitFor { gone.findViewById<Button>(R.id.saveButton).isEnabled }
        back(again, list)
        // Once its result is delivered, the list drops the deleted destination.
        waitFor { row(rows, "Gate $tag") == null }

        // Saving keeps the country.
        row(rows, "Dock $tag")!!.performClick()
        // Opens the destination that was created with a country the form does not show.
        val docked = next(list, ShippingLocationDetailActivity::class.java).findViewById<Button>(R.id.saveButton)
        waitFor { docked.isEnabled }
        docked.performClick()
        waitFor { docked.isEnabled }
        // Reads the destination straight from the server to confirm that the country set at
        // creation is still there after the save.
        assertEquals("NZ", JSONObject(URL("$REMOTE_URL/destinations/$dock").readText()).optString("country"))
    }
}
