/*
 * Lists every cached vendor, sorted, so the user can check the vendors an order should draw from.
 * The button sends the checked vendors' ids to OrderItemsSelectActivity. When that screen returns
 * RESULT_OK, this one also returns RESULT_OK and closes. The checked vendors survive recreation:
 * their ids are saved in the bundle under VENDORS and looked up again in Vendor.instances.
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

class VendorListSelectActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle key for the checked vendor ids, written in onSaveInstanceState and read back in
         * onCreate.
         */
        const val VENDORS = "vendors"
    }

    lateinit var vendorRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_list_select)

        vendorRecyclerView = findViewById<RecyclerView>(R.id.vendor_list_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = LinearLayoutManager(this@VendorListSelectActivity)

            addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        // The list is a sorted snapshot of Vendor.instances taken at creation; vendors added later
        // appear only when the activity is created again.
        vendorRecyclerView.adapter = VendorListSelectAdapter(this,
                Vendor.instances.values.sorted())
            .also {
                it.myRecyclerView = vendorRecyclerView
                // Toggles need no response here; the button reads the adapter's checked set
                // directly when clicked.
                it.callback = object : OnToggleListener { override fun onToggle(on: Boolean) {} }
            }

        findViewById<Button>(R.id.selectProducts).setOnClickListener {
            val checked = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked

            // With nothing checked the button does nothing.
            if (checked.isEmpty()) return@setOnClickListener

            // For example, two checked vendors give an array of their two ids, sent under
            // ORDER_VENDORS.
            val vendorIds: Array<String> = checked.map { it.id }.toTypedArray()

            val intent = Intent(it.context, OrderItemsSelectActivity::class.java)
            intent.putExtra("ORDER_VENDORS", vendorIds)
            startActivityForResult(
                intent,
                SELECT_ORDER_ITEMS_REQUEST
            )
        }

        // Restore the checked vendors saved in onSaveInstanceState
        if (savedInstanceState != null) {
            // This runs after the adapter exists, so the restored set replaces its checked set.
            // getValue throws if a saved id is no longer in Vendor.instances.
            val savedVendors = savedInstanceState.getStringArray(VENDORS)
            if (savedVendors != null) {
                (vendorRecyclerView.adapter as VendorListSelectAdapter)
                    .apply {
                        checked =
                            savedVendors.map { Vendor.instances.getValue(it) }.toMutableSet()
                    }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled order screen leaves this one open with its selection intact.
        if (resultCode != Activity.RESULT_OK) return
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // outState is nullable in this override, so ids are saved only when a bundle is given.
        if (outState != null) {
            val checked = (vendorRecyclerView.adapter as VendorListSelectAdapter).checked
            val vendorIds = checked.map { it.id }.toTypedArray()
            outState.putStringArray(VENDORS, vendorIds)
        }
        super.onSaveInstanceState(outState)
    }
}
