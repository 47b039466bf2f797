/*
 * Lets the user check one or more vendors in a list and then passes their ids to the item
 * selection screen. The list adapter owns the set of checked vendors. The activity reads that set
 * to enable the button. It saves the set as an array of vendor ids and rebuilds it from
 * Vendor.instances when the activity is recreated. Any result of RESULT_OK from a started activity
 * is passed up as RESULT_OK, and this activity then finishes.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button

class OrderVendorListSelectMultipleActivity: AppCompatActivity(), OnToggleListener {

    lateinit var vendorRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_list_select)

        vendorRecyclerView = findViewById<RecyclerView>(R.id.vendor_list_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@OrderVendorListSelectMultipleActivity)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // The adapter gets the vendors in their sorted order. Setting callback lets the adapter
        // call back into onToggle here.
        vendorRecyclerView.adapter = VendorListSelectAdapter(this, Vendor.instances.values.sorted()).apply {
            myRecyclerView = vendorRecyclerView
            callback = this@OrderVendorListSelectMultipleActivity
        }

        // Restore the checked vendors from their saved ids.
        if (savedInstanceState != null) {
            // This is null when no array was saved under VENDORS, and then the adapter keeps its
            // own initial set. getValue throws if a saved id is no longer a key in
            // Vendor.instances.
            val instances = savedInstanceState.getStringArray(VENDORS)
            instances?.let {
                (vendorRecyclerView.adapter as VendorListSelectAdapter).checked = it.map { Vendor.instances.getValue(it) }.toMutableSet()
            }
        }

        val selectProductsButton = findViewById<Button>(R.id.selectProducts)
        // The button state is set here as well, so a selection restored above enables it right
        // away.
        selectProductsButton.isEnabled = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked.isNotEmpty()

        selectProductsButton.setOnClickListener {
            val checked = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked
            // This repeats the enabled check, so the next screen is never opened with no vendors.
            if (checked.isNotEmpty()) {
                val vendors = checked.map { it.id }.toTypedArray()
                val intent = Intent(it.context, OrderItemsSelectActivity::class.java).apply {
                    // The next screen reads the vendor id array under this key, so both sides must
                    // use the same string.
                    putExtra("ORDER_VENDORS", vendors)
                }
                startActivityForResult(intent, SELECT_ORDER_ITEMS_REQUEST)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is passed upward. A cancelled child leaves this screen open with its
        // selection intact.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.apply {
            // Only ids are stored, because the restore path in onCreate maps them back through
            // Vendor.instances.
            val instances = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked.map { it.id }.toTypedArray()
            putStringArray(VENDORS, instances)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * The on flag is ignored. The state is recomputed from the whole checked set, so unchecking
     * the last vendor disables the button.
     */
    override fun onToggle(on: Boolean) {
        // Enables the button only while at least one vendor is checked.
        findViewById<Button>(R.id.selectProducts).apply {
            isEnabled = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked.isNotEmpty()
        }
    }

    companion object {
        const val VENDORS = "vendors"
    }
}
