/*
 * Exercises the marketplace screens against the server at REMOTE_URL: sellers and one seller's
 * products loading page by page, searching sellers or products, and messaging a seller. Tests seed
 * the server with api and seller, which call it directly over HTTPS, and reach each screen by
 * building an activity from the intent the previous one started. Lists are read by binding a row
 * with row and collecting its visible texts, and waitFor polls until background loads land.
 * SearchDialog replaces SearchManager.startSearch and keeps the app data it receives, which search
 * then puts into the ACTION_SEARCH intent it builds.
 */
package com.dordator.fillet

import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSearchManager
import java.io.File
import java.math.BigDecimal
import java.net.Authenticator
import java.net.URL
import java.time.Duration
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/**
 * The marketplace against the stand-in server (stubs/server): browse sellers and a seller's products
 * page by page, search sellers or products, and message a seller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarketplaceTest.SearchDialog::class])
class MarketplaceTest {
    /** The search dialog can't show here: this keeps what the screen hands to it. */
    @Implements(SearchManager::class)
    class SearchDialog : ShadowSearchManager() {
        /**
         * Runs in place of SearchManager.startSearch: it shows nothing and only records appData
         * for search to pass on.
         */
        @Implementation
        fun startSearch(query: String?, select: Boolean, from: ComponentName, appData: Bundle?, global: Boolean) {
            lastAppData = appData
        }

        companion object {
            /**
             * Kept in the companion because the test never holds the shadow instance itself.
             */
            var lastAppData: Bundle? = null
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Clears the default Authenticator that signIn installs, so a following test doesn't start
     * signed in for the JVM's HTTP calls.
     */
    @After
    fun signOut() = Authenticator.setDefault(null)

    /** A request sent to the stand-in directly, as the account's owner would from elsewhere. */
    private fun api(method: String, path: String, body: String? = null, user: String? = null, password: String? = null): String {
        val connection = URL("$REMOTE_URL$path").openConnection() as HttpsURLConnection
        connection.requestMethod = method
        // Credentials go as a Basic header built by hand from user:password, sent with the first
        // request.
        if (user != null) {
            val basic = Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            connection.setRequestProperty("Authorization", "Basic $basic")
        }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpsURLConnection throws from inputStream on a status of 400 or above, so the error
        // body is read there instead; the caller gets the server's text either way and must judge
        // it.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().readText()
    }

    /** What signing in sets (SignInActivity): the credentials, the account's details and the authenticator. */
    private fun signIn(user: String, password: String) {
        app.saveCredentials(user, password)
        // Fetches /account with the same credentials and stores the returned JSON as the account
        // details.
        app.saveAccountDetails(JSONObject(api("GET", "/account", user = user, password = password)))
        Authenticator.setDefault(getAuthenticator(user, password))
    }


    /**
     * Items the adapter holds, loaded pages so far, not only the rows on screen.
     */
    private fun RecyclerView.count() = adapter!!.itemCount

    /** Scrolls the list to the row and gives its view, bound. */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Depth-first list of the view and all its descendants, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.run { (0 until childCount).flatMap { getChildAt(it).all() } } ?: emptyList())

    /**
     * Only VISIBLE text views count, in tree order, so GONE or INVISIBLE labels never reach the
     * expected lists.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    private fun openDiscover(): DiscoverActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home button is found by its label text, and single fails unless exactly one matches.
        home.findViewById<ViewGroup>(R.id.home_buttons).run { (0 until childCount).map { getChildAt(it) as Button } }
            .single { it.text == app.getString(R.string.home_discover) }.performClick()
        return Robolectric.buildActivity(DiscoverActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** Taps the row that shows the seller's name, loading pages until it comes, and opens the seller's screen. */
    private fun openSeller(discover: DiscoverActivity, name: String): SellerDetailActivity {
        // Rows are checked one at a time; on reaching the end of what is loaded, the loop waits
        // until binding the last row has brought in another page.
        val sellers = list(discover)
        waitFor { sellers.count() > 0 }
        var position = 0
        while (name !in sellers.row(position).texts()) {
            // position is increased before the compare: with 20 rows loaded, reaching position 20
            // waits for the count to pass 20.
            if (++position == sellers.count()) waitFor { position < sellers.count() }
        }
        sellers.row(position).performClick()
        val intent = shadowOf(discover).nextStartedActivityForResult
        // The seller screen must be started for a result with SELLER_PRODUCTS_REQUEST.
        assertEquals(SELLER_PRODUCTS_REQUEST, intent.requestCode)
        return Robolectric.buildActivity(SellerDetailActivity::class.java, intent.intent).setup().get()
    }

    /** A new seller with public prices who publishes menu items (name to price, as MenuItem.serialize writes it). */
    private fun seller(user: String, business: String, items: List<Pair<String, Any?>>) {
        // Registers the account, makes it a seller with public prices, syncs one menu item per
        // pair and publishes each of them. The uuid is built from user and item name, so ids
        // differ between sellers.
        api("POST", "/register", """{"email": "$user", "password": "sellerpass"}""")
        api("PUT", "/account", """{"isSeller": true, "sellerPricesPublic": true, "businessName": "$business"}""", user, "sellerpass")
        // putOpt skips a null value, so an item given no price is sent without a price key.
        val menuItems = items.map { (name, price) -> JSONObject(mapOf("uuid" to "$user-$name", "name" to name, "lastUpdated" to "2024-01-01 00:00:00.000")).putOpt("price", price) }
        api("POST", "/sync", JSONObject().put("menuItems", JSONArray(menuItems)).toString(), user, "sellerpass")
        // Each /selling entry refers to its item by the uuid sent in /sync.
        val published = menuItems.map { JSONObject().put("id", it["uuid"]).put("name", it["name"]).put("public", true) }
        api("PUT", "/selling", JSONArray(published).toString(), user, "sellerpass")
    }

    /** Searches sellers (BUTTON_POSITIVE) or products (BUTTON_NEGATIVE) as the search dialog does, and gives the results screen. */
    private fun search(discover: DiscoverActivity, button: Int, keyword: String): SearchSellersActivity {
        // The default_searchable meta-data of DiscoverActivity is appended straight to the package
        // name, so its value is expected in the relative form that starts with a dot.
        val searchable = app.packageManager.getActivityInfo(discover.componentName, PackageManager.GET_META_DATA)
            .metaData.getString("android.app.default_searchable")
        // The search menu item opens a dialog; clicking one of its buttons calls startSearch,
        // which SearchDialog captures.
        discover.onOptionsItemSelected(RoboMenuItem(R.id.action_search_selers))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // What the search dialog sends when the keyword is typed in.
        val search = Intent(Intent.ACTION_SEARCH).setClassName(app, "com.dordator.fillet$searchable")
            .putExtra(SearchManager.QUERY, keyword).putExtra(SearchManager.APP_DATA, SearchDialog.lastAppData)
        return Robolectric.buildActivity(SearchSellersActivity::class.java, search).setup().get()
    }

    @Test
    fun browseSellersAndTheirProductsPageByPage() {
        // 19 more sellers than the data file's two, the first with 21 published menu items.
        seller("seller1@market.example", "Market Seller 1", (1..21).map { "Item $it" to it })
        for (i in 2..19) seller("seller$i@market.example", "Market Seller $i", emptyList())

        val discover = openDiscover()
        val sellers = list(discover)
        // After the first page arrives, idling must not bring in more: exactly 20 rows stay until
        // row 19 is bound.
        waitFor { sellers.count() >= 20 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20, sellers.count())
        // Binding row 19, the last one loaded, asks for the next page.
        sellers.row(19)
        waitFor { sellers.count() > 20 }

        val seller = openSeller(discover, "Market Seller 1")
        assertEquals("Market Seller 1", seller.supportActionBar!!.subtitle)
        val products = list(seller)
        waitFor { products.count() >= 20 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20, products.count())
        // Item 20 was given price 20, shown with two decimals.
        assertEquals(listOf("Item 20", "$20.00"), products.row(19).texts())
        // The last row bound again while its next page is on the way asks for that page once.
        (products.adapter as SellerDetailActivity.ProductsAdapter).onBindViewHolder(
            products.findViewHolderForAdapterPosition(19) as SellerProductViewHolder, 19)
        waitFor { products.count() >= 21 }
        // The sleep and idle give a duplicate request time to land, so a count of exactly 21 shows
        // that only one page was added.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(21, products.count())
        assertEquals(listOf("Item 21", "$21.00"), products.row(20).texts())
    }

    @Test
    fun productPricesKeepTheirCents() {
        // 4.5, 12 and null: the first keeps its cents as 4.50, the whole number gains .00, and no
        // price leaves the price text empty.
        seller("cents@market.example", "Cents Bakery", listOf("Bun" to BigDecimal("4.5"), "Cake" to 12, "Tasting" to null))
        val products = list(openSeller(openDiscover(), "Cents Bakery"))
        waitFor { products.count() == 3 }
        assertEquals(listOf(listOf("Bun", "$4.50"), listOf("Cake", "$12.00"), listOf("Tasting", "")), (0..2).map { products.row(it).texts() })
    }

    @Test
    fun searchSellersOrProductsAndOpenAResult() {
        val discover = openDiscover()
        // One pass per button, positive for sellers and negative for products; each result row
        // must open the same seller's screen with its id and name as extras.
        for ((button, keyword, found) in listOf(
            Triple(AlertDialog.BUTTON_POSITIVE, "farm", listOf("Sam's Farm", "4 Orchard Lane", "555-0202", "2 items", "Prices shown")),
            Triple(AlertDialog.BUTTON_NEGATIVE, "sourdough", listOf("Sourdough Loaf", "Sam's Farm")))) {
            val results = search(discover, button, keyword)
            val list = list(results)
            waitFor { list.count() > 0 }
            assertEquals(1, list.count())
            assertEquals(found, list.row(0).texts())
            list.row(0).performClick()
            val intent = shadowOf(results).nextStartedActivity
            assertEquals(SellerDetailActivity::class.java.name, intent.component!!.className)
            assertEquals("seller-sam", intent.getStringExtra(SELLER_ID))
            assertEquals("Sam's Farm", intent.getStringExtra(SELLER_NAME))
        }
    }

    @Test
    fun aProductSearchListsEveryMatch() {
        // 24 matching products, more than a first page of 20, and the results must hold every one.
        seller("mill@market.example", "Bulk Mill", (1..24).map { "Bulk Flour $it" to 3 })
        val list = list(search(openDiscover(), AlertDialog.BUTTON_NEGATIVE, "bulk flour"))
        waitFor { list.count() > 0 }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(24, list.count())
    }

    @Test
    fun messageASellerOnlySignedInWithAVerifiedEmail() {
        val seller = openSeller(openDiscover(), "Sam's Farm")
        // Texts of every snackbar text view in the activity's window.
        fun snackbar() = seller.window.decorView.all().filter { it.id == android.support.design.R.id.snackbar_text }.flatMap { it.texts() }
        seller.onOptionsItemSelected(RoboMenuItem(R.id.actionSendMessageToSeller))
        // Not signed in, the action shows only a snackbar and no message dialog.
        waitFor { app.getString(R.string.not_signed_in) in snackbar() }
        assertNull(ShadowDialog.getLatestDialog())

        signIn("ben@kitchen.example", "benpass1")
        seller.onOptionsItemSelected(RoboMenuItem(R.id.actionSendMessageToSeller))
        // The snackbar names the unverified email, and still no dialog opens.
        waitFor { app.getString(R.string.email_not_verified, "ben@kitchen.example") in snackbar() }
        assertNull(ShadowDialog.getLatestDialog())

        signIn("ann@kitchen.example", "annpass1")
        seller.onOptionsItemSelected(RoboMenuItem(R.id.actionSendMessageToSeller))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // nanoTime makes the message unique, so the log line found is this run's; the 140 x's push
        // it past 140 characters.
        val text = "Two loaves on Friday? " + System.nanoTime() + " " + "x".repeat(140)
        dialog.window!!.decorView.all().filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { app.getString(R.string.message_sent, "Sam's Farm") in snackbar() }
        val log = File("stubs/run/server.log").readText()
        // The server is expected to log the message cut to its first 140 characters and trimmed,
        // on a line of its own.
        assertTrue(log.contains("message to seller seller-sam from ann@kitchen.example: ${text.take(140).trim()}\n"))
    }
}
