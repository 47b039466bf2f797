/*
 * Shows one order's details and lets the user mark it completed or open it in the web app.
 * onCreate takes the order id from the launching intent, sets up an empty item list and, when
 * authenticated, starts a GET whose response builds an OrderDetail and fills the views through
 * refreshDetails. Marking completed changes the local status and sends a PUT whose body is built
 * from that same order object, so the order field ties the two requests together.
 */
package com.dordator.fillet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class OrderDetailsActivity : AppCompatActivity() {

    lateinit var orderID: String
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: OrderItemsAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var order: OrderDetail
    /**
     * Taken from the intent only, and it decides which menu is inflated.
     */
    var orderCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)

        // Without this extra nothing below runs, so no request is made and the list is never set
        // up.
        val orderId = intent.getStringExtra(ORDER_ID)
        if (orderId != null) {
            orderID = orderId
            orderCompleted = intent.getBooleanExtra(ORDER_IS_COMPLETED, false)

            if (isAuthenticated(this)) {
                // The response arrives later through a callback, and refreshDetails updates the
                // adapter created below, so that adapter must exist by then.
                getOrderDetails(orderID)
            }

            viewManager = LinearLayoutManager(this)
            viewAdapter = OrderItemsAdapter(emptyList())
            recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }

        }
    }

    private fun refreshDetails(order: OrderDetail) {
        findViewById<TextView>(R.id.vendorName).text = order.vendorName
        findViewById<TextView>(R.id.reference).text = order.formattedReference(resources)
        findViewById<TextView>(R.id.total).text = order.formattedTotal(resources)
        findViewById<TextView>(R.id.numberOfItems).text = order.itemCount.formattedNumberOfItems(resources)
        // The address falls back from the order's destination to the saved address preference,
        // then to a not-available label.
        val address = order.destination?.address ?: PreferenceManager.getDefaultSharedPreferences(this).getString("address", null)
        findViewById<TextView>(R.id.address).text = address ?: resources.getString(R.string.not_available)
        findViewById<TextView>(R.id.date).text = order.formattedDateCreated()
        // formattedStatus throws on an unrecognised status, which aborts this refresh.
        findViewById<TextView>(R.id.status).text = order.formattedStatus(resources)
        viewAdapter.update(order.items)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (orderCompleted) {
            menuInflater.inflate(R.menu.menu_order_details_completed, menu)
        } else {
            menuInflater.inflate(R.menu.menu_order_details, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_settings_mark_order_as_completed -> if (::order.isInitialized) {
                // order is assigned only when the details response arrives, so this action does
                // nothing if chosen earlier. The status is set before the request because getBody
                // serializes it.
                order.status = ORDER_STATUS_COMPLETED
                updateOrderStatus();
            }
            // Builds the web URL from the configured base, for example the base followed by
            // /orders?orderId=42 for order 42.
            R.id.action_settings_view_order_in_browser -> {
                openWebPage(resources.getString(R.string.web_app_base_url) + "/orders?orderId=" + orderID)
            }
        }

        // Both handled actions still fall through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    private fun openWebPage(url: String) {
        val webpage: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        // Without an app that can handle the intent, startActivity would throw
        // ActivityNotFoundException, so the link is skipped without any message.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun getOrderDetails(orderID: String) {
        val queue = requestQueue(this)
        val url = "$REMOTE_URL/orders/$orderID"

        // Sends no body, and errors are only logged, which leaves the screen without details and
        // order unassigned.
        val jsonObjectRequest = FilletJsonObjectRequest(Request.Method.GET, url, null, getFilletOrganizationID(this),
                Response.Listener<JSONObject> { response ->
                    order = OrderDetail(response)
                    refreshDetails(order)
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                }
        )

        queue.add(jsonObjectRequest)
    }

    private fun updateOrderStatus() {
        val queue = requestQueue(this)
        val url = "$REMOTE_URL/orders/$orderID"

        // A PUT to the same URL as the details request. Success and failure are only logged, and a
        // failed update leaves the local status as completed.
        val jsonRequest = object: FilletStringRequest(Request.Method.PUT, url, getFilletOrganizationID(this),
                Response.Listener<String> { response ->
                    Log.i("Fillet", "updated order ${order.id}")
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                }
        ) {
            override fun getBody(): ByteArray {
                val json = order.serialize()
                // The body carries only the id and status from OrderDetail.serialize, passed
                // through gzip().
                return json.toString().gzip()
            }
        }

        queue.add(jsonRequest)
    }
}
