/*
 * Shows one sale's packing slip (buyer, reference, item count, fulfillment and the item list) and
 * lets the seller move the sale to its next status or cancel it. onCreate builds the empty item
 * list and starts loadSale, and displaySale later fills the views and enables the status menu
 * entry when the loaded sale is editable. Picking an entry in showStatusDialog changes the sale's
 * status in memory first, then patchSale sends it to the server. On success the screen is redrawn;
 * on failure the earlier status is put back. statusItem is shared between menu creation and
 * displaySale.
 */
package com.dordator.fillet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import core.QuantityFormatter
import core.Sale
import core.SaleDetailsActivity
import core.SaleItemAdapter
import org.json.JSONObject

class SaleDetailsPackingSlipActivity : SaleDetailsActivity() {

    private lateinit var viewAdapter: SaleItemAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var recyclerView: RecyclerView
    /**
     * Null until onCreateOptionsMenu runs, so a displaySale call before the menu exists skips the
     * enable step.
     */
    private var statusItem: MenuItem? = null

    // Sends the changed sale status as a PATCH request.
    class SaleStatusPatchRequest(
        url: String,
        private val patch: JSONObject,
        organizationID: String?,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : FilletStringRequest(Request.Method.PATCH, url, organizationID, listener, errorListener) {
        override fun getBody(): ByteArray {
            // The body is the patch object's JSON text passed through gzip().
            return patch.toString().gzip()
        }
    }

    private fun openUrl(urlString: String) {
        val website = Uri.parse(urlString)
        val intent = Intent(Intent.ACTION_VIEW, website)
        // With no app able to open the URL, nothing happens, instead of startActivity throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Expects sale.status to already hold the new value; previousStatus is what gets restored if
     * the server rejects it.
     */
    private fun patchSale(sale: Sale, previousStatus: String) {
        val queue = requestQueue(this)

        val url = "$REMOTE_URL/sales/${sale.id}"

        // Only the status is sent, for example {"status":"ready"}.
        val data = mapOf("status" to sale.status)
        val patch = JSONObject(data)

        val organizationID = getFilletOrganizationID(this)

        // Runs on success: confirms to the user, then redraws from the sale that now holds the new
        // status.
        val listener = Response.Listener<String> {
            Log.i("Fillet", "patch sale ${sale.id}")
            showUpdateSuccessDialog()
            // Update the display with the new values
            displaySale(sale)
        }

        val errorListener = Response.ErrorListener { error ->
            Log.e("Fillet", error.toString())
            // The server kept the sale's status, so the sale does too.
            sale.status = previousStatus
            showUpdateFailDialog()
        }

        val request = SaleStatusPatchRequest(url, patch, organizationID, listener, errorListener)

        queue.add(request)
    }

    private fun openCustomerDetails() {
        val intent = Intent(this, SaleDetailsCustomerActivity::class.java)
        // The id and reference let the customer screen load and label the same sale.
        intent.putExtra("sale_id", saleId())
        intent.putExtra("sale_reference", saleReference())
        startActivityForResult(intent, 2)
    }

    private fun openReceipt() {
        val intent = Intent(this, SaleDetailsReceiptActivity::class.java)
        // The receipt screen gets the same id and reference as the customer screen.
        intent.putExtra("sale_id", saleId())
        intent.putExtra("sale_reference", saleReference())
        startActivityForResult(intent, 1)
    }

    private fun showUpdateFailDialog() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.update_sale_fail_dialog_title)
            setMessage(R.string.update_sale_fail_dialog_message)
            setPositiveButton(R.string.dismiss_button) { dialog, _ ->
                dialog.dismiss()
            }
            setCancelable(true)
        }.show()
    }

    private fun showStatusDialog(sale: Sale) {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.update_sale_status_dialog_title)
            setNegativeButton(R.string.cancel_button) { dialog, _ ->
                dialog.cancel()
            }
            setCancelable(true)
        }

        val items = ArrayList<CharSequence>()

        // Each of these three statuses has exactly one forward step; any other status adds nothing
        // here.
        when (sale.status) {
            "confirmed by buyer" -> {
                items.add(getString(R.string.confirm_sale_action))
            }
            "confirmed by buyer and seller" -> {
                items.add(getString(R.string.sale_mark_as_ready_dialog_item))
            }
            "ready" -> {
                items.add(getString(R.string.sale_mark_as_completed_dialog_item))
            }
        }

        // Every status except the two final ones can be cancelled. For "ready" the list is [mark
        // as completed, cancel]. For "cancelled" it is empty and the dialog offers only its Cancel
        // button.
        if (sale.status != "cancelled" && sale.status != "completed") {
            items.add(getString(R.string.sale_cancel_dialog_item))
        }

        // Items are added in a fixed order, the forward step first and cancel second, so choice 0
        // moves to the next status and choice 1 cancels; a status with no forward step lists cancel alone.
        builder.setItems(items.toTypedArray()) { _, choice ->
            val previousStatus = sale.status
            // Cancel is always added when there is a forward step, so a one-item list holds only
            // cancel. Its index 0 is remapped to 1; otherwise it would reach the forward branch,
            // whose status lookup throws for those statuses.
            when (if (items.size == 1) 1 else choice) {
                0 -> {
                    // For example "confirmed by buyer and seller" becomes "ready".
                    val statusValue = when (sale.status) {
                        "confirmed by buyer" -> "confirmed by buyer and seller"
                        "confirmed by buyer and seller" -> "ready"
                        "ready" -> "completed"
                        else -> throw Exception("unsupported sale status")
                    }

                    // Set before patching so patchSale sends the new value.
                    sale.status = statusValue
                    patchSale(sale, previousStatus)
                }
                1 -> {
                    sale.status = "cancelled"
                    patchSale(sale, previousStatus)
                }
            }
        }

        builder.show()
    }

    private fun showUpdateSuccessDialog() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.update_sale_success_dialog_title)
            setMessage(R.string.update_sale_success_dialog_message)
            setPositiveButton(R.string.dismiss_button) { dialog, _ ->
                dialog.dismiss()
            }
            setCancelable(true)
        }.show()
    }

    private fun canEditSale(): Boolean {
        // isSaleLoaded is checked first so currentSale() is only reached once a sale has loaded.
        return isSaleLoaded() && currentSale().isEditable()
    }

    override fun displaySale(sale: Sale) {
        // Re-checked on every display so the status entry follows the sale's current editability.
        statusItem?.isEnabled = canEditSale()
        findViewById<TextView>(R.id.buyerName).text = sale.buyerName
        findViewById<TextView>(R.id.reference).text = sale.reference(resources)
        findViewById<TextView>(R.id.numberOfItems).text = QuantityFormatter.format(
            sale.itemCount,
            resources
        )
        findViewById<TextView>(R.id.fulfillment).text = sale.fulfillment(resources)
        viewAdapter.setItems(sale.items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sale_details)

        // Without authentication no sale is loaded and the views keep their layout defaults.
        if (isAuthenticated(this)) {
            loadSale(saleId())
        }

        viewManager = LinearLayoutManager(this)
        // Starts with no rows; displaySale supplies the sale's items.
        viewAdapter = SaleItemAdapter(emptyList())

        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            val decoration = DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL)
            addItemDecoration(decoration)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_sale_details, menu)
        // Item 0 of menu_sale_details is taken as the status entry enabled by displaySale.
        statusItem = menu?.getItem(0)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_view_customer -> {
                openCustomerDetails()
            }
            R.id.action_view_receipt -> {
                openReceipt()
            }
            R.id.action_view_in_browser -> {
                // The browser link needs the stored username; for example username "shop" and sale
                // id 7 give the path shop/orders/7 on the storefront.
                val username = PreferenceManager.getDefaultSharedPreferences(this).getString("menu_show_username", null)
                if (username != null) {
                    val sellerURL = "https://storefront.example/$username/orders/${saleId()}"
                    openUrl(sellerURL);
                }
            }
            R.id.action_set_sale_status -> {
                // The dialog needs a loaded sale, so the entry does nothing before loading ends.
                if (isSaleLoaded()) {
                    showStatusDialog(currentSale())
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.getItem(0)
        // Runs each time the menu is prepared, so the first item stays disabled until a loaded
        // sale is editable.
        item?.isEnabled = canEditSale()
        return true
    }
}
