/*
 * Shows one inventory count for an ingredient and lets the user record a new count. onCreate
 * either loads an existing Inventory from Inventory.instances by the INVENTORY_ID extra and locks
 * its fields, or inserts a fresh Inventory for INGREDIENT_ID into the database at once. Unit and
 * location choices come back from picker activities through onActivityResult and are applied to
 * the shared inventory field. Leaving by Back or Up saves the typed amount through createInventory
 * and reports RESULT_OK, while the menu's delete action removes the record after confirmation.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.text.NumberFormat

class InventoryDetailActivity : AppCompatActivity() {
    /**
     * Assigned in both branches of onCreate; the other methods read it, so they rely on onCreate
     * having run first.
     */
    lateinit var inventory: Inventory

    var displayUnit: Unit? = null
    var location: InventoryLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_detail)

        // EDGE CASE: we need to differentiate between new inventory and existing inventory.
        //  New inventory doesn't come with an INVENTORY_ID, so we check on its presence.
        val inventoryID = intent.getStringExtra("INVENTORY_ID")
        val isNew = inventoryID == null

        val ingredientID = intent.getStringExtra("INGREDIENT_ID")

        // A missing or unknown ingredient ID just leaves the subtitle unset.
        Ingredient.instances[ingredientID]?.let { it ->
            // name the ingredient in the nav bar
            supportActionBar?.subtitle = it.name
        }

        if (inventoryID != null) {
            // use an existing inventory
            inventory = Inventory.instances.getValue(inventoryID)

            // disable editing
            val changeUnitButton = findViewById<Button>(R.id.changeUnit)
            // A disabled button receives no clicks, so the listeners attached further down have no
            // effect on an existing count.
            changeUnitButton.isEnabled = false

            val changeLocationButton = findViewById<Button>(R.id.changeLocation)
            changeLocationButton.isEnabled = false

            val amountInput = findViewById<EditText>(R.id.amount)
            amountInput.isEnabled = false
        }
        else {
            // create a new inventory
            val conn = getFilletDatabase()
            // The record is written to the database as soon as the screen opens, before any amount
            // is typed, and it is kept in memory only when insert reports success.
            inventory = Inventory(ingredientID)
            if (inventory.insert(conn)) {
                inventory.addToMemory()
            }
            conn.close()
        }

        val unitName = findViewById<TextView>(R.id.unitName)
        unitName.text = inventory.displayUnit?.name

        val locationName = findViewById<TextView>(R.id.locationName)
        // With no location set, the label shows the unspecified-location string instead of staying
        // blank.
        locationName.text = inventory.location?.name ?: resources.getString(R.string.unspecified_location)

        val info = findViewById<TextView>(R.id.info)
        val informationText = if (isNew) {
            resources.getString(R.string.new_inventory_count)
        } else {
            // fill an input box with an initial value from the last inventory count
            //   that is, get the (most recent) amount from Inventory:
            val amountInput = findViewById<EditText>(R.id.amount)
            // Pre-fills the box with the locale-formatted last amount; with no amount,
            // setText(null) leaves it empty.
            amountInput.setText(inventory.displayAmount?.let { NumberFormat.getNumberInstance().format(it) })

            var lastCount = inventory.displayAmount?.let { NumberFormat.getNumberInstance().format(it) } ?: "No amount"
            lastCount += inventory.displayUnit?.let { " ${it.name}" } ?: " No unit"
            // Gives three or four lines, e.g. "2.5 kg", then the timestamp, then the location name
            // if one is set.
            var informationText = "$lastCount\n${inventory.timestamp.toHumanReadableString()}"
            inventory.location?.let { informationText += "\n" + it.name }

            informationText
        }
        info.text = informationText

        val changeUnitButton = findViewById<Button>(R.id.changeUnit)
        // Read-only access disables the picker button instead of attaching a listener.
        if (organizationAccessIsReadOnly(this)) {
            changeUnitButton.isEnabled = false
        }
        else changeUnitButton.setOnClickListener {
            presentUnitSelect()
        }

        val changeLocationButton = findViewById<Button>(R.id.changeLocation)
        if (organizationAccessIsReadOnly(this)) {
            changeLocationButton.isEnabled = false
        } else changeLocationButton.setOnClickListener { presentInventoryLocationSelect() }
    }

    /**
     * The picker is given the ingredient ID, and its answer arrives in onActivityResult.
     */
    private fun presentUnitSelect() {
        val intent = Intent(this, UnitSelectActivity::class.java)
        intent.putExtra("INGREDIENT_ID", inventory.ingredientID)
        startActivityForResult(intent, PICK_UNIT_REQUEST)
    }

    private fun presentInventoryLocationSelect() {
        // NB: the non-zero code 14 is matched on in onActivityResult of _THIS_ activity.
        val intent = Intent(this, InventoryLocationListActivity::class.java)
        startActivityForResult(intent, PICK_INVENTORY_LOCATION_REQUEST)
    }

    /**
     * In read-only mode the first inflated item, the delete action, is disabled.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_delete, menu)
        if (organizationAccessIsReadOnly(this)) {
            val deleteOption = menu.getItem(0)
            deleteOption.isEnabled = false
        }
        return true
    }

    /**
     * Read-only users leave without saving; otherwise createInventory decides whether the activity
     * closes.
     */
    override fun onBackPressed() {
        if (organizationAccessIsReadOnly(this)) {
            setResult(Activity.RESULT_OK) // notify the delegate to update
            finish()
            return
        }
        createInventory()
    }

    private fun getAmountFromInput(): BigDecimal? {
        val amountInput = findViewById<EditText>(R.id.amount)
        return amountInput.amount()
    }

    /**
     * Saves the typed amount. A negative value is handled like an empty box: nothing is written
     * and the activity closes with RESULT_OK. For example, "-3" finishes without an update, while
     * "4" sets displayAmount to 4 and calls update.
     */
    private fun createInventory() {
        val amount = getAmountFromInput()?.let {
            if (it.isGreaterThanOrEqualToZero()) {
                it
            } else null
        }

        // user didn't enter anything, just return back
        amount ?: run {
            setResult(Activity.RESULT_OK) // notify the delegate to update
            finish()
            return
        }

        inventory.displayAmount = amount

        // The connection is closed after update returns, whatever its result; if update returns
        // false, the activity stays open.
        val success = getFilletDatabase().let { conn ->
            inventory.update(conn).also {
                conn.close()
            }
        }
        if (success) {
            inventory.addToMemory()
            setResult(Activity.RESULT_OK) // notify the delegate to update
            finish()
        }
    }

    /**
     * The action_settings ID carries the delete action, and deletion runs only when the positive
     * button is tapped.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_settings -> {
            // NOTE: we're reusing this option, but its actually delete amount

            AlertDialog.Builder(this)
                .setTitle(R.string.delete_inventory_dialog_title)
                .setMessage(R.string.delete_inventory_dialog_message)
                .setPositiveButton(R.string.delete) { _, _ ->
                    val conn = getFilletDatabase()
                    // If delete returns false, the dialog closes but this activity stays open.
                    val success = inventory.delete(conn, true, true, true)
                    conn.close()

                    if (success) {
                        setResult(Activity.RESULT_OK) // notify the delegate to update
                        finish()
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setCancelable(true)
                .show()

            true
        }
        // Up goes through onBackPressed, so it saves and sets the result exactly as Back does.
        android.R.id.home -> {
            // Respond to the action bar's Up/Home button
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * A RESULT_CANCELED result carrying UNIT_ID is applied as the new unit; other result codes are
     * compared with PICK_INVENTORY_LOCATION_REQUEST before INVENTORY_LOCATION_ID is read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_CANCELED) {
            data?.let {
                data.getStringExtra("UNIT_ID")?.let { unitID ->
                    updateUnit(unitID)
                }
            }
        }
        else when (resultCode) {
            PICK_INVENTORY_LOCATION_REQUEST -> {
                data?.let { d ->
                    d.getStringExtra("INVENTORY_LOCATION_ID")?.let { locationID ->
                        updateLocation(locationID)
                    }
                }
            }
        }
    }

    /**
     * An unknown location ID is ignored; no database write happens here, only the in-memory
     * inventory and its label change.
     */
    private fun updateLocation(inventoryLocationID: String) {
        InventoryLocation.instances[inventoryLocationID]?.let { it ->
            inventory.location = it
            val locationName = findViewById<TextView>(R.id.locationName)
            locationName.text = it.name
        }
    }

    /**
     * A null from Unit.getUnit leaves both the inventory and the label unchanged.
     */
    private fun updateUnit(unitID: String) {
        Unit.getUnit(unitID)?.let { unit ->
            inventory.setDisplayUnitPreservingDisplayAmount(unit)

            val unitName = findViewById<TextView>(R.id.unitName)
            unitName.text = unit.name
        }
    }
}
