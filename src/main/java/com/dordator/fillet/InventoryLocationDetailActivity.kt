/*
 * Shows one inventory location and lets the user delete it after confirming. The id comes from the
 * INVENTORY_LOCATION_ID extra and is looked up only in the in-memory instances map. Deleting opens
 * the database, calls delete on the location and closes the database. On success the screen
 * returns RESULT_OK and finishes.
 */
package com.dordator.fillet

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

class InventoryLocationDetailActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate only when the id is found. Otherwise the activity finishes without
     * setting it.
     */
    lateinit var location: InventoryLocation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_location_detail)

        val locationId = intent.getStringExtra("INVENTORY_LOCATION_ID")

        // location is assigned only when the id is already loaded in memory; otherwise there is
        // nothing to show or delete, and the screen closes.
        InventoryLocation.instances[locationId]?.let {
            location = it
            findViewById<TextView>(R.id.inventoryLocationName).text = it.name
        } ?: finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu_delete items appear in the action bar.
        menuInflater.inflate( R.menu.menu_delete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Selecting the item with id action_settings opens the delete confirmation. The other
            // item ids fall through to the default handling.
            R.id.action_settings -> {
                AlertDialog.Builder(this)
                        .setTitle(R.string.delete_inventory_location_dialog_title)
                        .setMessage(R.string.delete_inventory_location_dialog_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val db = getFilletDatabase()
                            val success = location.delete(db, true, true, true)
                            // The database is closed whether or not delete succeeded.
                            db.close()

                            // On failure nothing is reported: the dialog closes and this screen
                            // stays open with the location still shown.
                            if (success) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                        .setNegativeButton(R.string.cancel) { d, _ ->
                            d.cancel()
                        }
                        .setCancelable(true)
                        .show()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
