/*
 * Shows one vendor in a single-tab pager holding its prices list. The vendor comes from
 * Vendor.instances by the VENDOR_ID extra, or is created and inserted when no id is given. The
 * floating button and taps on price items open PriceActivity with the vendor locked, and a
 * RESULT_OK from that request refreshes the prices fragment. Leaving by back or home saves a
 * changed name from the edit field to the database. The delete menu item removes the vendor after
 * a confirmation dialog.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

class VendorDetail : AppCompatActivity(), PricesFragment.MyListener,
    VendorListFragment.OnFragmentInteractionListener {

    /**
     * Assigned in onCreate; the pager's fragment, the button, the menu and the back handler all
     * read it, so they work only once onCreate has set it.
     */
    lateinit var vendor: Vendor
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_detail)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val viewPager = findViewById<ViewPager>(R.id.container)
        viewPager.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        val fab = findViewById<FloatingActionButton>(R.id.fab)

        // Only tab position 0 acts; with getCount returning 1, that is the only tab. It opens
        // PriceActivity with just the vendor id, so a new price is entered for this vendor.
        fab.setOnClickListener {
            when (tabLayout.selectedTabPosition) {
                0 -> {
                    val intent = Intent(it.context, PriceActivity::class.java)
                    intent.putExtra("VENDOR_ID", vendor.id)
                    intent.putExtra("lock_vendor", true)
                    // This request code is the one onActivityResult uses to refresh the prices list.
                    startActivityForResult(
                        intent,
                        EDIT_PRICE_REQUEST
                    )
                }
            }
        }

        // Map.getValue throws NoSuchElementException if the given id is not in Vendor.instances.
        val vendorId = intent.getStringExtra("VENDOR_ID")
        vendor = if (vendorId != null) {
            Vendor.instances.getValue(vendorId)
        } else {
            // No vendor given: create and store a new one
            val db: SQLiteDatabase =
                SQLiteDatabase.openOrCreateDatabase(getFilletDatabasePath(this), null)
            val v = Vendor(this)
            // The new vendor is cached only when insert reports success; otherwise it is still
            // shown but is not added to Vendor.instances.
            if (v.insert(db)) Vendor.instances[v.id] = v
            db.close()
            v
        }

        supportActionBar?.title = vendor.name

        val vendorNameEditText: EditText = findViewById(R.id.vendor_name)
        vendorNameEditText.setText(vendor.name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result leaves every fragment untouched.
        if (resultCode != Activity.RESULT_OK) return
        // All attached fragments are checked, and only PricesFragment instances are refreshed.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            when (fragment) {
                is PricesFragment -> {
                    when (requestCode) {
                        // Only price editing refreshes prices. Other codes, such as
                        // EDIT_VENDOR_PROFILE_REQUEST from the profile screen, are ignored here.
                        EDIT_PRICE_REQUEST -> {
                            fragment.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getFilletDatabasePath(this), null)
        val name = findViewById<EditText>(R.id.vendor_name).text()
        // The database is written only when the field's text differs from the stored name, so an
        // unchanged name causes no update.
        if (name != null && vendor.name != name) {
            vendor.name = name
            vendor.update(db)
        }
        db.close()
        // finish is called directly rather than the superclass back handling, after the database
        // is closed.
        finish()
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Each call builds a new PricesFragment; with a count of 1 the pager asks only for
         * position 0.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return pricesFragment()
        }

        override fun getCount(): Int {
            return 1
        }
    }

    /**
     * The click callback needs both the item's ingredient and its vendor; if either is null the
     * tap does nothing. It passes the ingredient, vendor and item ids so PriceActivity edits that
     * existing price. It uses the same request code as the button, so onActivityResult refreshes
     * the list either way.
     */
    fun pricesFragment(): Fragment = PricesFragment.newInstance(vendor) {
        val ingredient = it.ingredient
        if (ingredient != null) {
            val itemVendor = it.vendor
            if (itemVendor != null) {
                val intent = Intent(this, PriceActivity::class.java)
                intent.putExtra("INGREDIENT_ID", ingredient.id)
                intent.putExtra("VENDOR_ID", itemVendor.id)
                intent.putExtra("VENDOR_INGREDIENT_ID", it.id)
                intent.putExtra("lock_vendor", true)
                startActivityForResult(
                    intent,
                    EDIT_PRICE_REQUEST
                )
            }
        }
    }

    override fun onFragmentInteraction(uri: Uri) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_vendor_details, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_profile -> {
                val intent = Intent(this, VendorProfileActivity::class.java)
                intent.putExtra("VENDOR_ID", vendor.id)
                startActivityForResult(intent, EDIT_VENDOR_PROFILE_REQUEST)
                true
            }
            R.id.action_delete -> {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle(R.string.delete_vendor_dialog_title)
                alertDialog.setMessage(R.string.delete_vendor_dialog_message)
                alertDialog.setPositiveButton(R.string.delete) { di, which ->
                    val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(
                        getFilletDatabasePath(this),
                        null
                    )
                    // The activity reports RESULT_OK and closes only if delete returns true; on
                    // false the dialog closes and the vendor screen stays open.
                    val result = vendor.delete(db, true, true, true)
                    db.close()
                    if (result) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                alertDialog.setNegativeButton(R.string.cancel) { di, which ->
                    di.cancel()
                }
                // Back or a tap outside the dialog dismisses it without deleting.
                alertDialog.setCancelable(true)
                alertDialog.show()
                true
            }
            android.R.id.home -> {
                // The toolbar home button goes through onBackPressed, so a changed name is saved
                // the same way.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick() {
    }
}
