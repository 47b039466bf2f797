/*
 * Main orders screen, with three tabs of order lists fed by one server fetch. getOrders sends a
 * GET to the orders endpoint and shows the progress bar while it waits. It then parses the
 * response's "orders" array into allOrders and pushes that set to each attached
 * OrderSelectFragment. Fragments that the pager creates later are built from the current
 * allOrders. Any result from an activity started here triggers a new fetch. A new order can only
 * start once all local instances are synced to the server.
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
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.Response

import org.json.JSONObject

class OrdersMainActivity: AppCompatActivity() {
    lateinit private var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * This is the last fetched set. It stays empty until a response arrives, and the pager hands
     * it to each tab it creates.
     */
    var allOrders: Set<Order> = setOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orders_main)

        setSupportActionBar(findViewById(R.id.toolbar))

        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)

        val container: ViewPager = findViewById(R.id.container)
        container.adapter = sectionsPagerAdapter

        val tabs: TabLayout = findViewById(R.id.tabs)
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        val newOrderButton = findViewById<Button>(R.id.newOrderButton)
        newOrderButton.setOnClickListener {
            val db = getFilletDatabase()
            // Order creation is blocked while local changes are unsynced, and the user is shown a
            // dialog instead.
            if (db.allLocalInstancesSyncedToServer()) {
                val intent = Intent(it.context, OrderVendorListSelectMultipleActivity::class.java)
                startActivityForResult(intent, CREATE_ORDER_REQUEST)
            }
            else {
                showSyncLocalChangesToServerDialog()
            }
        }

        // Without authentication no fetch runs, and the tabs are built from the empty set.
        if (isAuthenticated(this)) {
            getOrders()
        }
    }

    private fun getOrders() {
        val urlString = "$REMOTE_URL/orders"
        val request = FilletJsonObjectRequest(
                Request.Method.GET,
                urlString,
                null,
                getFilletOrganizationID(this),
                Response.Listener<JSONObject> { response ->
                    setProgressBar(false)

                    val allOrdersJSON = response.getJSONArray("orders")
                    // This local shadows the field, so the field is assigned through
                    // this.allOrders below.
                    val allOrders = mutableSetOf<Order>()
                    // The range 0..length-1 is empty when the array is empty. A length of 3 gives
                    // j = 0, 1, 2.
                    for (j in 0..allOrdersJSON.length() - 1) {
                        val order = allOrdersJSON.getJSONObject(j)
                        allOrders.add(Order(order))
                    }
                    this.allOrders = allOrders
                    // Fragments that already exist are not rebuilt by the pager, so they must be
                    // handed the new set directly.
                    updateFragments(this.allOrders)
                },
                Response.ErrorListener { error ->
                    setProgressBar(false)
                    Log.e("Fillet", error.toString())
                }
        )
        requestQueue(this).add(request)
        // The progress bar is shown after the request is queued. Both listeners hide it again.
        setProgressBar(true)
    }

    private fun setProgressBar(isVisible: Boolean) {
        val view = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun updateFragments(orders: Set<Order>) {
        // Only the fragments the manager currently holds are updated, and others of different
        // types are skipped.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is OrderSelectFragment) {
                fragment.notifyDataSetChanged(orders)
            }
        }
    }

    fun selectOrder(order: Order) {
        var intent = Intent(this, OrderDetailsActivity::class.java).apply {
            putExtra(ORDER_ID, order.id)
            // A completed order is detected by comparing its status string with
            // ORDER_STATUS_COMPLETED.
            putExtra(ORDER_IS_COMPLETED, order.status == ORDER_STATUS_COMPLETED)
        }
        startActivityForResult(intent, ORDER_DETAILS_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The orders are fetched again whatever the request or result code, for example after
        // returning from order creation or from the details screen.
        getOrders()
    }

    /**
     * As an inner class, it reads the activity's current allOrders each time it creates a tab.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, val context: Context): FragmentPagerAdapter(fm) {
        /**
         * The position maps directly to the tab constants: 0 is pending, 1 is delivery and 2 is
         * history. Any other position throws.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                ORDERS_PENDING -> OrderSelectFragment.newInstance(allOrders, ORDERS_PENDING)
                ORDERS_DELIVERY -> OrderSelectFragment.newInstance(allOrders, ORDERS_DELIVERY)
                ORDERS_HISTORY -> OrderSelectFragment.newInstance(allOrders, ORDERS_HISTORY)
                else -> throw Exception("unsupported")
            }
        }
        override fun getCount(): Int {
            // This count must match the three positions that getItem handles.
            return 3
        }
    }
}

/**
 * These are the tab positions used by the pager and passed to each fragment.
 */
const val ORDERS_PENDING = 0
const val ORDERS_DELIVERY = 1
const val ORDERS_HISTORY = 2

/**
 * These are the intent extra keys that selectOrder puts for the details screen.
 */
const val ORDER_ID = "order_id"
const val ORDER_IS_COMPLETED = "order_is_completed"

/**
 * These are the status strings compared against Order.status.
 */
const val ORDER_STATUS_NEW = "new"
const val ORDER_STATUS_SENT = "sent"
const val ORDER_STATUS_DELIVERY = "delivery"
const val ORDER_STATUS_REJECTED = "rejected"
const val ORDER_STATUS_COMPLETED = "completed"

/**
 * This is the request code for the details screen. onActivityResult here does not branch on it.
 */
const val ORDER_DETAILS_REQUEST = 0
