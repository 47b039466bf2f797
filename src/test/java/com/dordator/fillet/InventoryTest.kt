/*
 * Drives the inventory screens under Robolectric: an ingredient's counts reached from the
 * inventory tab, a count made, saved, reopened and deleted, and a location created, picked for a
 * count and deleted. Each test seeds rows into both the database and memory with the helpers at
 * the top, then walks from activity to activity with the shared UI helpers. It checks what the
 * lists show and what a fresh select from the database returns. Every test runs on the tall
 * h1000dp screen set by the class's Config.
 */
package com.dordator.fillet

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.sql.Timestamp

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class InventoryTest {

    /**
     * Inserts the location and adds it to memory, as the counts below are, so it is both stored
     * and among the in-memory instances; use closes the connection once the insert is done.
     */
    private fun location(name: String) = app().getFilletDatabase().use { db ->
        InventoryLocation(name).apply { insert(db); addToMemory() }
    }

    /**
     * The text a count row is expected to show: the amount text, then the count's timestamp in
     * human-readable form on a new line; callers append the location name on a third line when the
     * count has one.
     */
    private fun line(count: Inventory, text: String) = "$text\n${count.timestamp.toHumanReadableString()}"

    @Test
    fun anIngredientIsFoundInTheInventoryTabAndListsItsCounts() {
        val flour = ingredient("Flour")
        // Sugar never appears in the rows: the search for flo must leave it out.
        ingredient("Sugar")
        val shelf = location("Shelf")
        // Two counts of 2.5 for flour, one on the shelf and one with no location; counts[0] has
        // the earlier timestamp.
        val counts = app().getFilletDatabase().use { db ->
            listOf("2026-01-02 08:30:00" to shelf, "2026-01-03 08:30:00" to null).map { (time, place) ->
                Inventory(flour.id).apply {
                    timestamp = Timestamp.valueOf(time); displayAmount = BigDecimal("2.5"); location = place; insert(db); addToMemory()
                }
            }
        }
        val main = fromHome<InventoryMainActivity>(R.string.home_inventory)
        search(main, "flo")
        // The ingredients tab, then the locations tab.
        assertEquals(listOf("Flour", "Shelf"), rows(main))
        clickRow(main, "Flour")
        val list = opened<InventoryListActivity>(main)
        assertEquals("Flour", list.supportActionBar!!.subtitle)
        // The later count, counts[1], is listed first; both read 2.5 kg though no unit was set,
        // and only the shelved count gets a location line.
        assertEquals(listOf(line(counts[1], "2.5 kg"), line(counts[0], "2.5 kg") + "\nShelf"), rows(list))
    }

    @Test
    fun aCountIsSavedOnLeavingOpenedAndDeleted() {
        val flour = ingredient("Flour")
        val shelf = location("Shelf")
        val main = fromHome<InventoryMainActivity>(R.string.home_inventory)
        clickRow(main, "Flour")
        val list = opened<InventoryListActivity>(main)
        click(list, R.id.newInventoryCountButton)
        var detail = opened<InventoryDetailActivity>(list)
        // The unit picker offers g, which replaces the unit the count starts with.
        click(detail, R.id.changeUnit)
        pick(opened(detail), "g")
        click(detail, R.id.changeLocation)
        val locations = opened<InventoryLocationListActivity>(detail)
        clickRow(locations, "Shelf")
        // Picking a row closes the location list and hands the choice back to the detail screen.
        finished(locations)
        assertEquals("Shelf", detail.findViewById<TextView>(R.id.locationName).text)
        type(detail, R.id.amount, "250")
        // Leaving the detail screen is what saves the count.
        back(detail)
        val count = flour.inventory.single()
        // Read back with a fresh select rather than from memory, so the assertions show the save
        // reached the database.
        val saved = app().getFilletDatabase().use { Inventory.selectAll(it) }[count.id]!!
        // compareTo ignores scale, so 250 and 250.00 are equal here, unlike with
        // BigDecimal.equals.
        assertEquals(0, BigDecimal(250).compareTo(saved.amount))
        assertEquals(listOf("g", shelf.id), listOf(saved.displayUnit!!.name, saved.locationID))
        assertEquals(listOf(line(count, "250 g") + "\nShelf"), rows(list))

        // A saved count reopens read-only: the amount field still shows 250 but is disabled.
        clickRow(list, rows(list).single())
        detail = opened(list)
        val amount = detail.findViewById<EditText>(R.id.amount)
        assertEquals("250", amount.text.toString())
        assertFalse(amount.isEnabled)
        // The delete sits under action_settings; confirm answers its dialog and the detail screen
        // closes.
        menu(detail, R.id.action_settings)
        confirm()
        finished(detail)
        // The count is gone from the list and from the ingredient's in-memory inventory.
        assertTrue(rows(list).isEmpty() && flour.inventory.isEmpty())
        assertTrue(app().getFilletDatabase().use { Inventory.selectAll(it) }.isEmpty())
    }

    @Test
    fun aLocationIsCreatedPickedForACountOpenedAndDeleted() {
        ingredient("Flour")
        val main = fromHome<InventoryMainActivity>(R.string.home_inventory)
        click(main, R.id.newInventoryLocationButton)
        // A blank name is refused, and no location is created.
        confirm(" ")
        assertTrue(InventoryLocation.instances.isEmpty())
        click(main, R.id.newInventoryLocationButton)
        confirm("Walk-in")
        assertEquals(listOf("Flour", "Walk-in"), rows(main))

        clickRow(main, "Flour")
        val list = opened<InventoryListActivity>(main)
        click(list, R.id.newInventoryCountButton)
        val detail = opened<InventoryDetailActivity>(list)
        click(detail, R.id.changeLocation)
        val locations = opened<InventoryLocationListActivity>(detail)
        // The picker lists the one location just made.
        assertEquals(listOf("Walk-in"), rows(locations))
        clickRow(locations, "Walk-in")
        finished(locations)
        type(detail, R.id.amount, "1")
        back(detail)
        // Backing out of the detail saves the count; backing out of the list returns to the main
        // screen.
        back(list)
        val walkIn = InventoryLocation.instances.values.single()
        // The location's inventory is exactly the one count saved.
        assertEquals(walkIn.inventory, Inventory.instances.values.toSet())

        clickRow(main, "Walk-in")
        val screen = opened<InventoryLocationDetailActivity>(main)
        assertEquals("Walk-in", screen.findViewById<TextView>(R.id.inventoryLocationName).text)
        menu(screen, R.id.action_settings)
        confirm()
        finished(screen)
        // Opened again on the deleted location, the screen has nothing to show and closes.
        assertTrue(Robolectric.buildActivity(InventoryLocationDetailActivity::class.java, screen.intent).setup().get().isFinishing)
        // Deleting the location keeps its count and clears the count's location.
        assertEquals(listOf("Flour"), rows(main))
        assertTrue(app().getFilletDatabase().use { InventoryLocation.selectAll(it) }.isEmpty())
        assertNull(Inventory.instances.values.single().location)
    }
}
