/*
 * Shows one vendor's price list in a single-tab pager and lets the user add or edit prices, open
 * the vendor profile, and rename or delete the vendor. onCreate looks the vendor up in the
 * in-memory Vendor.instances map by the VENDOR_ID extra, or creates and inserts a new vendor when
 * the extra is absent. Price edits go to PriceActivity with the vendor locked, and a RESULT_OK
 * from that screen makes each attached PricesFragment refresh. When organization access is
 * read-only, the new-price button and two menu items are disabled.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class VendorDetailActivity
    : AppCompatActivity()
    , OnPriceSelectedListener
{

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    // pricesFragment and the click handlers read this, so it must be assigned in onCreate before
    // the pager builds its page or a button is tapped; reading it earlier throws.
    lateinit var vendor: Vendor

    // Opens the price editor only when the price has both a vendor and an ingredient; otherwise
    // the tap is ignored. EDIT_PRICE_REQUEST triggers the list refresh in onActivityResult.
    override fun onPriceSelected(price: VendorIngredient) {
        val vendor = price.vendor
        if (vendor != null) {
            val ingredient = price.ingredient
            if (ingredient != null) {
                val intent = Intent(this, PriceActivity::class.java)
                intent.putExtra("INGREDIENT_ID", ingredient.id)
                intent.putExtra("VENDOR_ID", vendor.id)
                intent.putExtra("VENDOR_INGREDIENT_ID", price.id)
                intent.putExtra("lock_vendor", true)
                startActivityForResult(intent, EDIT_PRICE_REQUEST)
            }
        }
    }

    // Runs for each PricesFragment attached to this activity, including ones the fragment manager
    // restores, so restored lists also report taps to onPriceSelected.
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is PricesFragment) {
            fragment.setOnPriceSelectedListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_detail)

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        val container = findViewById<ViewPager>(R.id.container)
        container.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        val newPriceButton = findViewById<Button>(R.id.newPriceButton)
        // In read-only mode the button is disabled and no click listener is attached.
        if (organizationAccessIsReadOnly(this)) {
            newPriceButton.isEnabled = false
        } else {
            newPriceButton.setOnClickListener { view ->
                val tabLayout = findViewById<TabLayout>(R.id.tabs)
                // Only the first tab starts a new price; unlike onPriceSelected, no ingredient or
                // price id is sent, just the locked vendor id.
                if (tabLayout.selectedTabPosition == 0) {
                    val intent = Intent(view.context, PriceActivity::class.java)
                    intent.putExtra("VENDOR_ID", vendor.id)
                    intent.putExtra("lock_vendor", true)
                    startActivityForResult(intent, EDIT_PRICE_REQUEST)
                }
            }
        }

        // A missing extra means the screen is creating a new vendor.
        val vendorId = intent.getStringExtra("VENDOR_ID")
        vendor = if (vendorId != null) {
            // getValue throws NoSuchElementException when the id is not in the in-memory map, so
            // callers must pass the id of a vendor already loaded there.
            Vendor.instances.getValue(vendorId)
        } else {
            val db = getFilletDatabase()
            val vendor = Vendor(this)
            // The new vendor is registered in memory only when the insert succeeds; otherwise the
            // screen still uses it, but it is absent from Vendor.instances.
            if (vendor.insert(db)) {
                Vendor.instances[vendor.id] = vendor
            }
            // The connection is closed right after the insert, as the delete handler also does
            // with its own connection.
            db.close()
            vendor
        }
        supportActionBar?.title = vendor.name
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val fm = supportFragmentManager
            val fragments: List<Fragment> = fm.fragments
            for (fragment: Fragment in fragments) {
                when {
                    // Only results from the price editor refresh the list. Profile results are
                    // ignored here.
                    fragment is PricesFragment && requestCode == EDIT_PRICE_REQUEST -> {
                        fragment.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Finishing without setResult leaves the result as RESULT_CANCELED, so only the delete
        // path reports RESULT_OK to the caller.
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_vendor_details, menu)
        if (organizationAccessIsReadOnly(this)) {
            // Items are disabled by position, so this relies on the rename and delete entries
            // sitting at indexes 1 and 2 of menu_vendor_details.
            val rename = menu.getItem(1)
            rename.isEnabled = false
            val delete = menu.getItem(2)
            delete.isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.action_profile -> {
            val intent = Intent(this, VendorProfileActivity::class.java)
            intent.putExtra("VENDOR_ID", vendor.id)
            startActivityForResult(intent, EDIT_VENDOR_PROFILE_REQUEST)
            true
        }
        R.id.action_rename -> {
            showRenameDialog()
            true
        }
        R.id.action_delete -> {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.delete_vendor_dialog_title)
                    .setMessage(R.string.delete_vendor_dialog_message)
                    .setPositiveButton(R.string.delete, { _, _ ->
                        val db = getFilletDatabase()
                        // The named flags ask delete to also record the vendor in trash and drop
                        // it from memory; the activity finishes with RESULT_OK only when delete
                        // reports success, and otherwise stays open.
                        val deleted = vendor.delete(db, true, insertTrash = true, removeFromMemory = true)
                        db.close()
                        if (deleted) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    })
                    .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.cancel() })
                    .setCancelable(true)
                    .show()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return pricesFragment()
        }

        /**
         * With a single page, getItem ignores its position and returns a new prices fragment for
         * this vendor.
         */
        override fun getCount(): Int {
            return 1
        }
    }

    fun pricesFragment(): Fragment {
        return PricesFragment.newInstance(vendor)
    }

    private fun showRenameDialog() {
        val context = this
        val editName = EditText(context)
        editName.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        editName.setSingleLine()
        editName.hint = editName.resources.getString(R.string.name)

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(editName)

        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.rename_dialog_title)
                .setMessage(R.string.rename_dialog_message)
                .setView(layout)
                .setNegativeButton(R.string.cancel, { dialog, _ -> dialog.cancel() })
                .setPositiveButton(R.string.rename, { _, _ ->
                    val name = editName.text()
                    // A null result from text() leaves the vendor and title unchanged; otherwise
                    // the title is set to the entered name after renameAndUpdateInDatabase runs.
                    if (name != null) {
                        vendor.renameAndUpdateInDatabase(name, this)
                        supportActionBar?.title = name
                    }
                })
                .setCancelable(true)
                .show()
    }

}
