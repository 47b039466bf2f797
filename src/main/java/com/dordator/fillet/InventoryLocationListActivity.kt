/*
 * Lists every loaded inventory location in sorted order and lets the user pick one or create a new
 * one by name. Tapping a row puts the chosen id in the INVENTORY_LOCATION_ID extra and closes the
 * screen. Creating a location inserts it into the database, registers it in memory, then reloads
 * the adapter from a freshly sorted list.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class InventoryLocationListActivity : AppCompatActivity() {
    private lateinit var viewManager: LinearLayoutManager
    private lateinit var viewAdapter: InventoryLocationListAdapter

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_location_list)

        viewManager = LinearLayoutManager(this)
        viewAdapter = InventoryLocationListAdapter(instances()) {
            val intent = Intent()
            intent.putExtra("INVENTORY_LOCATION_ID", it.id)
            // The constant is passed as the result code, so the caller sees
            // PICK_INVENTORY_LOCATION_REQUEST in resultCode rather than RESULT_OK.
            setResult(PICK_INVENTORY_LOCATION_REQUEST, intent)
            finish()
        }

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // The adapter maps a clicked row to its position through myRecyclerView. It must be set
        // here, before any tap, or the lateinit access throws.
        viewAdapter.myRecyclerView = recyclerView

        findViewById<Button>(R.id.newInventoryLocationButton).setOnClickListener {
            showNewLocationNameDialog()
        }
    }

    /**
     * sorted() builds a new list from the map's values, using the entities' own ordering. Later
     * changes to the map reach the adapter only through update.
     */
    private fun instances() = InventoryLocation.instances.values.sorted()

    private fun showNewLocationNameDialog() {
        val input = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)

            setSingleLine()
            hint = resources.getString(R.string.name)
        }

        AlertDialog.Builder(this)
                .setTitle(R.string.new_inventory_location_name_dialog_title)
                .setMessage(R.string.new_inventory_location_name_dialog_message)
                .setView(input)
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(R.string.create) { dialog, _ ->
                    val name = input.text() ?: return@setPositiveButton

                    val db = getFilletDatabase()
                    val entity = InventoryLocation(name)
                    // The location is registered in memory and shown only after a successful
                    // insert. A failed insert leaves the map, the list and the open dialog
                    // unchanged.
                    val success = entity.insert(db)
                    db.close()

                    if (success) {
                        entity.addToMemory()
                        // The list is rebuilt and sorted again so the new name lands in its
                        // ordered place, not at the end.
                        viewAdapter.update(instances())
                        dialog.dismiss()
                    }
                }
                .setCancelable(true)
                .show()
    }
}
