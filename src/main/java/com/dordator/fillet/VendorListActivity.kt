/*
 * Lists every vendor in memory, sorted, in a RecyclerView, and filters the list as the search text
 * changes. A tapped vendor is either returned to the calling activity or opened in its detail
 * screen. New vendors are made through a name dialog that inserts them into the database, adds
 * them to memory and then selects them. queryText keeps the current filter so that updateAdapter
 * can reapply it after a vendor is created or a child screen returns.
 */
package com.dordator.fillet

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class VendorListActivity : AppCompatActivity(), OnVendorSelectedListener {
    /**
     * Holds the last search text, or null once the search view closes, and is reapplied on every
     * refresh.
     */
    private var queryText: String? = null
    lateinit var vendorRecyclerView: RecyclerView

    override fun onVendorSelected(vendor: Vendor) {
        // When started for a result, return the chosen vendor's id with result code
        // PICK_VENDOR_REQUEST and close.
        // Otherwise open its detail screen.
        if (callingActivity != null) {
            val intent = Intent()
            intent.putExtra("VENDOR_ID", vendor.id)
            setResult(PICK_VENDOR_REQUEST, intent)
            finish()
        } else {
            val intent = Intent(this, VendorDetailActivity::class.java)
            intent.putExtra("VENDOR_ID", vendor.id)
            // When this screen returns, onActivityResult refreshes the list whatever the result
            // code is.
            startActivityForResult(intent, EDIT_VENDOR_REQUEST)
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is VendorListFragment -> {
                // Routes selections made in an attached VendorListFragment to onVendorSelected.
                fragment.setOnVendorSelectedListener(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vendor_list)

        vendorRecyclerView = findViewById<RecyclerView>(R.id.vendor_list_recycler_view).apply {
            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(this@VendorListActivity)

            addItemDecoration(
                    DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            )
        }

        // The first list uses Vendor's natural ordering. Later refreshes go through the adapter's
        // update method instead.
        vendorRecyclerView.adapter = MyVendorAdapter(
                Vendor.instances
                        .values
                        .sorted(),
                this
        ).apply {
            myRecyclerView = vendorRecyclerView
        }

        val newVendorButton = findViewById<Button>(R.id.newVendorButton)
        // With read-only access the button is disabled and never gets a click listener, so the
        // dialog cannot open.
        if (organizationAccessIsReadOnly(this)) {
            newVendorButton.isEnabled = false
        } else {
            newVendorButton.setOnClickListener {
                showNewVendorNameDialog()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_ingredient_list, menu)

        menu?.run {
            val searchItem = findItem(
                    R.id.action_search
            )

            // The cast throws if the search item's action view is not a SearchView.
            val searchView = searchItem.actionView as SearchView

            searchView.setOnCloseListener {
                queryText = null
                // Returning false keeps the SearchView's default close behaviour after the filter
                // is cleared.
                false
            }

            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit to the SearchView, since filtering already
                    // happens on each change.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    vendorRecyclerView.adapter.run {
                        this as MyVendorAdapter
                        // The full vendor collection is passed each time, so the new text filters
                        // all vendors and not only the previous results.
                        update(Vendor.instances
                                .values,
                                newText
                        )
                    }

                    queryText = newText

                    // Reports the change as handled.
                    return true
                }
            })
        }

        return true
    }

    private fun showNewVendorNameDialog() {
        val context = this
        val editText = EditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
            setSingleLine()
            hint = resources.getString(R.string.name)
        }

        AlertDialog.Builder(context)
                .setTitle(R.string.new_vendor_name_dialog_title)
                .setMessage(R.string.new_vendor_name_dialog_message)
                .setView(editText)
                .setNegativeButton(R.string.cancel, { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.cancel()
                })
                .setPositiveButton(R.string.create, { dialogInterface: DialogInterface, i: Int ->
                    editText.text()?.let {
                        // The database is opened for this single insert and closed before the
                        // in-memory updates.
                        val filletDatabase = getFilletDatabase()
                        val vendor = Vendor(name = it)
                        val inserted = vendor.insert(filletDatabase)

                        filletDatabase.close()

                        // If the insert fails, the vendor is neither added to memory nor selected.
                        if (inserted) {
                            vendor.addToMemory()

                            // Refreshes with the current queryText, so the active filter stays in
                            // place.
                            updateAdapter()

                            dialogInterface.dismiss()

                            // Reuses the selection path, so a new vendor is either returned to the
                            // caller or opened for editing.
                            onVendorSelected(vendor)
                        }
                    }
                })
                .setCancelable(true)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Refreshes unconditionally so that edits made in the detail screen appear in the list.
        updateAdapter()
    }

    private fun updateAdapter() {
        vendorRecyclerView.adapter.run {
            // The cast throws unless the adapter set in onCreate is still in place.
            this as MyVendorAdapter

            update(Vendor.instances.values, queryText)
        }
    }
}
