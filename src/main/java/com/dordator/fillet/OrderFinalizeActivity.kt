/*
 * Shows a summary of order requests (taken from saved state, or from the intent on first launch)
 * with their combined total and item count, and posts them to the remote orders endpoint once the
 * user confirms. The products list feeds the total, the item count and the adapter, while the
 * orders that are sent come from the adapter, which onActivityResult can update with a shipping
 * location. Tapping send disables the button, opens a confirmation dialog and queues the request;
 * success or failure dialogs follow, and dismissing the success dialog ends the screen with
 * RESULT_OK.
 */
package com.dordator.fillet

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat

class OrderFinalizeActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var products: List<OrderRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finalize)

        // Saved state wins over the intent, so a re-created screen keeps the list it saved rather
        // than re-reading the extra; each element is cast to OrderRequest.
        products = restoreProducts(savedInstanceState) ?: intent.getParcelableArrayExtra("ORDER_ITEMS").map { it as OrderRequest }

        val button = findViewById<Button>(R.id.send)
        button.setOnClickListener {
            currentFocus?.clearFocus()
            // Disabled before the dialog opens so repeated taps cannot queue a second confirmation
            // or send. Cancelling or dismissing the dialog and send errors turn it back on; after
            // success it stays off until the screen finishes.
            setSendButtonIsEnabled(false)
            if (!this.isFinishing) {
                showConfirmSendOrderDialog()
            }
        }

        // Adds every request's total, e.g. 12.50 and 7.50 give 20.00, then formats it as currency
        // for the device locale.
        val total = products.map{ it.total }.sum()
        val totalTextView = findViewById<TextView>(R.id.total)
        totalTextView.text =  resources.getString(R.string.order_total, NumberFormat.getCurrencyInstance().format(total))

        // Counts items across all requests, e.g. requests holding 3 and 2 items show 5.
        val orderItemCount = products.map{ it.items.size }.sum()
        val totalItemCount = findViewById<TextView>(R.id.orderItemCount)
        totalItemCount.text =  orderItemCount.formattedNumberOfItems(resources)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = LinearLayoutManager(this@OrderFinalizeActivity)

            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            addItemDecoration(dividerItemDecoration)
        }

        val adapter = OrderFinalizeAdapter(this, products)
        // The adapter gets a reference to the list it is attached to.
        adapter.myRecyclerView = recyclerView
        recyclerView.adapter = adapter
    }

    private fun restoreProducts(savedInstanceState: Bundle?): List<OrderRequest>? {
        // Returns null when there is no bundle or no array under PRODUCTS, which makes onCreate
        // fall back to the intent extra.
        return savedInstanceState?.getParcelableArray(PRODUCTS)?.map{ it as OrderRequest }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_order_finalize, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection
        return when (item?.itemId) {
            R.id.action_view_items -> {
                val intent = Intent(this, OrderFinalizeViewItemsActivity::class.java)
                // Flattens the items of every request into one list in request order, e.g. 2 and 3
                // items give 5 entries.
                val flattenedItems = products.flatMap{it.items.asList()}.toCollection(ArrayList<OrderItemRequest>())
                intent.putExtra("ORDER_ITEMS", flattenedItems.toTypedArray())
                // The result arrives in onActivityResult with this request code.
                startActivityForResult(intent, ORDER_FINALIZE_VIEW_ITEMS_REQUEST)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    internal fun setSendButtonIsEnabled(enabled: Boolean) {
        val sendButton = findViewById<Button>(R.id.send)
        sendButton.isEnabled = enabled
    }

    private fun showConfirmSendOrderDialog(){
        this.let {
            val builder = android.support.v7.app.AlertDialog.Builder(it)
            builder.setTitle(R.string.confirm_send_order_dialog_title)
            builder.setMessage(R.string.confirm_send_order_dialog_message)
                .setPositiveButton(R.string.send, DialogInterface.OnClickListener { di, id ->
                    val adapter = (recyclerView.adapter as OrderFinalizeAdapter)
                    // Reads from the adapter rather than products so adapter-side changes such as
                    // the shipping location are sent; toSet drops duplicate equal orders.
                    val data = adapter.orders.toSet()
                    // Both callbacks run after the response, when the screen may already be
                    // closing, so each checks isFinishing before opening a dialog.
                    sendOrderToRemote(data, this, success = {
                        if (!this.isFinishing) {
                            showOrderSendSuccessDialog()
                        }
                    }, errorHandler = { error ->
                        Log.e("Fillet", error.toString())
                        setSendButtonIsEnabled(true)
                        if (!this.isFinishing) {
                            showOrderSendFailDialog()
                        }
                    })
                    // The confirmation closes as soon as the request is queued, before any
                    // response.
                    di.dismiss()
                })
                .setNegativeButton(R.string.cancel) { di, id ->
                    setSendButtonIsEnabled(true)
                    di.cancel()
                }
                .setCancelable(true)
                .setOnCancelListener { setSendButtonIsEnabled(true) }
            builder.show()
        }
    }

    internal fun showOrderSendSuccessDialog(){
        this.let {
            val builder = android.support.v7.app.AlertDialog.Builder(it)
            builder.setTitle(R.string.send_order_success_dialog_title)
            builder.setMessage(R.string.send_order_success_dialog_message)
                .setPositiveButton(R.string.dismiss, DialogInterface.OnClickListener { di, id ->
                    setResult(RESULT_OK)
                    finish()
                })
                .setCancelable(true)
            builder.show()
        }
    }

    /**
     * Only closes itself; the error handler has already re-enabled the send button.
     */
    internal fun showOrderSendFailDialog(){
        this.let {
            val builder = android.support.v7.app.AlertDialog.Builder(it)
            builder.setTitle(R.string.send_order_fail_dialog_title)
            builder.setMessage(R.string.send_order_fail_dialog_message)
                .setPositiveButton(R.string.dismiss, DialogInterface.OnClickListener { di, id ->
                    di.dismiss()
                })
                .setCancelable(true)
            builder.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only when the returned code equals PICK_SHIPPING_LOCATION_REQUEST and both the id
        // and name extras are present; otherwise the adapter is left unchanged.
        if (resultCode == PICK_SHIPPING_LOCATION_REQUEST && data != null) {
            val locationId = data.getStringExtra("SHIPPING_LOCATION_ID")
            if (locationId != null) {
                val locationName = data.getStringExtra("SHIPPING_LOCATION_NAME")
                if (locationName != null) {
                    val adapter = (recyclerView.adapter as OrderFinalizeAdapter)
                    adapter.setLocation(locationId, locationName)
                }
            }
        }
    }

    /**
     * Network errors are logged and passed on as an Error holding the error's text; the response
     * body is ignored on success.
     */
    internal fun sendOrderToRemote(orders: Set<OrderRequest>, context: Context, success: () -> kotlin.Unit, errorHandler: (Error) -> kotlin.Unit) {
        val url = "$REMOTE_URL/orders"
        val queue = requestQueue(context)
        val filletOrganizationID = getFilletOrganizationID(context)
        val stringRequest = object: FilletStringRequest(Request.Method.POST, url, filletOrganizationID,
            Response.Listener<String> { _ ->
                success()
            },
            Response.ErrorListener { error ->
                Log.e("Fillet", error.toString())
                errorHandler(Error(error.toString()))
            }) {
            // Builds {"orders": [...]} with one serialized entry per order and gzips the JSON text
            // as the request body.
            override fun getBody(): ByteArray {
                val body = JSONObject()
                body.put("orders", JSONArray(orders.map { it.serialize() } ))
                val bodyString = body.toString()
                return bodyString.gzip()
            }
        }

        // Queuing returns at once; success or errorHandler is called later from the listeners.
        queue.add(stringRequest)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Saves the list taken at start, not the adapter's orders, so a location chosen on the
        // adapter is not part of this array.
        outState?.putParcelableArray(PRODUCTS, products.toTypedArray())
        super.onSaveInstanceState(outState)
    }

    companion object {
        const val PRODUCTS = "products"
    }
}
