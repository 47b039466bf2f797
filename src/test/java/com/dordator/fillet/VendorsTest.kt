/*
 * Robolectric tests of the vendor screens. The first walks a vendor through creation, search,
 * rename, a price for an ingredient, a profile saved both locally and on the remote server, and
 * deletion. The second checks that a profile the server refuses leaves the vendor's email unset,
 * in memory and in the database. Both set the default Authenticator to an account's credentials
 * before the profile is saved, and both loop idle() for up to ten seconds while the save waits on
 * the server's answer.
 */
package com.dordator.fillet

import org.json.JSONObject
import android.preference.PreferenceManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.Authenticator
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class VendorsTest {

    @Test
    fun vendorsAreCreatedFoundRenamedPricedProfiledAndDeleted() {
        ingredient("Salt")
        val list = fromHome<VendorListActivity>(R.string.home_vendors)
        for (name in listOf("Fish Co", "Meat Ltd")) {
            click(list, R.id.newVendorButton)
            confirm(name)
            back(opened<VendorDetailActivity>(list))
        }
        search(list, "fish")
        assertEquals(listOf("Fish Co"), rows(list))
        search(list, "")

        clickRow(list, "Fish Co")
        val detail = opened<VendorDetailActivity>(list)
        menu(detail, R.id.action_rename)
        confirm("Fishmonger")
        assertEquals("Fishmonger", detail.supportActionBar!!.title)
        // Looked up in memory by its new name, so its id can be matched in the database and on the
        // server.
        val vendor = Vendor.instances.values.single { it.name == "Fishmonger" }

        click(detail, R.id.newPriceButton)
        val price = opened<PriceActivity>(detail)
        click(price, R.id.set_ingredient)
        val ingredients = opened<IngredientListActivity>(price)
        clickRow(ingredients, "Salt")
        finished(ingredients)
        type(price, R.id.price, "5")
        type(price, R.id.amount, "1")
        back(price)
        assertEquals(listOf("Salt"), rows(detail))

        // As a sign-in leaves it: the account's credentials answer the server.
        Authenticator.setDefault(getAuthenticator("ann@kitchen.example", "annpass1"))
        menu(detail, R.id.action_profile)
        val profile = opened<VendorProfileActivity>(detail)
        type(profile, R.id.email, "orders@fish.example")
        type(profile, R.id.address, "1 Quay")
        type(profile, R.id.phone, "555-0303")
        click(profile, R.id.saveVendorProfile)
        val deadline = System.currentTimeMillis() + 10_000
        // The screen finishes only after the server answers, so idle() is looped until it does or
        // 10 s pass.
        while (!profile.isFinishing && System.currentTimeMillis() < deadline) idle()
        finished(profile)
        assertEquals("orders@fish.example", app().getFilletDatabase().use { Vendor.selectAll(it) }[vendor.id]!!.email)
        val vendors = JSONObject(URL("$REMOTE_URL/sync").readText()).getJSONArray("vendors")
        // The server's record is matched by uuid against the local vendor id.
        val stored = (0 until vendors.length()).map { vendors.getJSONObject(it) }.single { it.getString("uuid") == vendor.id }
        assertEquals(listOf("orders@fish.example", "1 Quay", "555-0303"), listOf("email", "address", "phone").map { stored.getString(it) })

        menu(detail, R.id.action_delete)
        confirm()
        finished(detail)
        assertEquals(listOf("Meat Ltd"), rows(list))
        app().getFilletDatabase().use { db ->
            assertEquals(listOf("Meat Ltd"), Vendor.selectAll(db).values.map { it.name })
            // Deleting the vendor also removed its price for Salt.
            assertEquals(0, VendorIngredient.selectAll(db).size)
        }
    }

    @Test
    fun aProfileTheServerRefusesIsNotKept() {
        // Signed into an organization that the account no longer belongs to: the server refuses its changes.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("organization_id", "org-left").commit()
        (app() as FilletApp).onCreate()
        Authenticator.setDefault(getAuthenticator("ann@kitchen.example", "annpass1"))
        val vendor = vendor("Fish Co")
        val list = fromHome<VendorListActivity>(R.string.home_vendors)
        clickRow(list, "Fish Co")
        val detail = opened<VendorDetailActivity>(list)
        menu(detail, R.id.action_profile)
        val profile = opened<VendorProfileActivity>(detail)
        type(profile, R.id.email, "orders@fish.example")
        click(profile, R.id.saveVendorProfile)
        val save = profile.findViewById<Button>(R.id.saveVendorProfile)
        val deadline = System.currentTimeMillis() + 10_000
        // A refused save enables the button again and leaves the screen open; the loop waits up to
        // 10 s for that.
        while (!save.isEnabled && System.currentTimeMillis() < deadline) idle()
        assertTrue(save.isEnabled && !profile.isFinishing)
        // Neither the in-memory vendor nor the stored one kept the typed email.
        assertNull(vendor.email)
        assertNull(app().getFilletDatabase().use { Vendor.selectAll(it) }[vendor.id]!!.email)
    }
}
