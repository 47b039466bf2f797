/*
 * Shows a two-tab inventory screen in which a ViewPager and a TabLayout follow each other, with an
 * ingredient list on one tab and an inventory-location list on the other, both supplied by
 * SectionsPagerAdapter. Tapping an entry starts a detail activity for a result. When that activity
 * returns RESULT_OK, the activity walks the fragment manager's fragments and tells both list types
 * to refresh. The toolbar search box writes its text into the ingredient list's queryText before
 * each refresh, and a dialog creates new locations unless organization access is read-only.
 */
package com.dordator.fillet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Request codes passed to startActivityForResult; onActivityResult never checks which one comes
 * back, only the result code.
 */
const val INVENTORY_DETAIL_REQUEST = 0
const val INVENTORY_LIST_REQUEST = 1
const val INVENTORY_LOCATION_DETAIL_REQUEST = 3

class InventoryMainActivity : AppCompatActivity() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_inventory)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)

        val container = findViewById<ViewPager>(R.id.container)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        // These two listeners link the views both ways: swiping the pager selects the matching
        // tab, and tapping a tab moves the pager.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        val inventoryLocationButton = findViewById<Button>(R.id.newInventoryLocationButton)
        // In read-only mode the button is disabled and no click listener is attached, so locations
        // cannot be created from this screen.
        if (organizationAccessIsReadOnly(this)) {
            inventoryLocationButton.isEnabled = false
        } else {
            inventoryLocationButton.setOnClickListener {
                showNewLocationNameDialog()
            }
        }
    }

    /**
     * Asks for a name in a single-line EditText and, on Create, inserts a new InventoryLocation,
     * opening the database for that one insert and closing it straight after. Only when the insert
     * reports success is the location added to memory and the location tab refreshed, so a
     * rejected location is never placed in memory.
     */
    private fun showNewLocationNameDialog() {
        val context = this
        val inputView = EditText(context)
        inputView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        inputView.setSingleLine()
        inputView.hint = inputView.resources.getString(R.string.name)

        AlertDialog.Builder(context)
                .setTitle(R.string.new_inventory_location_name_dialog_title)
                .setMessage(R.string.new_inventory_location_name_dialog_message)
                .setView(inputView)
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setPositiveButton(R.string.create) { dialog, _ ->
                    val text = inputView.text()
                    if (text != null) {
                        val db = getFilletDatabase()
                        val location = InventoryLocation(text)
                        val inserted = location.insert(db)
                        db.close()
                        if (inserted) {
                            location.addToMemory()
                            updateInventoryLocationFragment()
                            dialog.dismiss()
                        }
                    }
                }
                .setCancelable(true)
                .show()
    }

    /**
     * Any successful child activity may have changed ingredients or locations, so both list
     * fragments refresh whatever the request code; a cancelled result changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != RESULT_OK) {
            return
        }

        // Notify all fragments for which the list may have changed:
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment is IngredientInventorySelectFragment) {
                fragment.notifyDataSetChanged()
            } else if (fragment is InventoryLocationSelectFragment) {
                fragment.notifyDataSetChanged()
            }
        }
    }

    /**
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [android.support.v4.app.FragmentStatePagerAdapter].
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, val context: Context) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the ingredient list and 1 the location list. Each fragment gets a click
         * callback that opens the matching detail activity with the chosen item's id as an extra,
         * launched for a result so onActivityResult can refresh the lists. Any other position
         * throws.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> // INGREDIENTS inventory list
                    IngredientInventorySelectFragment.newInstance { ingredient ->
                        val intent = Intent(context, InventoryListActivity::class.java)
                        intent.putExtra("INGREDIENT_ID", ingredient.id)
                        startActivityForResult(intent, INVENTORY_LIST_REQUEST)
                    }
                1 -> // INVENTORY LOCATIONS list
                    InventoryLocationSelectFragment.newInstance { inventoryLocation ->
                        val intent = Intent(context, InventoryLocationDetailActivity::class.java)
                        intent.putExtra("INVENTORY_LOCATION_ID", inventoryLocation.id)
                        startActivityForResult(intent, INVENTORY_LOCATION_DETAIL_REQUEST)
                    }
                else -> throw Exception("unsupported")
            }
        }

        /**
         * Must equal the number of branches in getItem; a larger count would make the pager ask
         * for a position that throws.
         */
        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * The search box filters only the ingredient tab. Each text change re-filters that list, and
     * closing the search passes null to clear the filter.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_ingredient_list, menu)

        if (menu != null) {
            val searchMenuItem = menu.findItem(R.id.action_search)
            val searchView = searchMenuItem.actionView as SearchView

            // show all items when the user closes search view
            searchView.setOnCloseListener {
                updateIngredientInventorySelectFragment(null)
                false
            }
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    updateIngredientInventorySelectFragment(newText)
                    return true
                }

                // Filtering already happens on each text change, so submitting does nothing extra
                // and leaves the default handling in place.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

            })
        }
        return true
    }

    /**
     * The fragment is found by walking the fragment manager rather than through a stored
     * reference, so only fragments the manager currently holds are refreshed.
     */
    private fun updateInventoryLocationFragment() {
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            when (fragment) {
                is InventoryLocationSelectFragment -> fragment.notifyDataSetChanged()
            }
        }
    }

    /**
     * The query is stored before notifyDataSetChanged so that the refresh filters with the new
     * text.
     */
    private fun updateIngredientInventorySelectFragment(s: String?) {
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            when (fragment) {
                is IngredientInventorySelectFragment -> {
                    fragment.queryText = s
                    fragment.notifyDataSetChanged()
                }
            }
        }
    }
}
