/*
 * Shows one seller's products in a paged list and lets a signed-in user with a verified email send
 * that seller a short message. onCreate reads the seller from the launching intent, attaches an
 * empty ProductsAdapter and fetches the first page. The adapter calls back into the activity for
 * the next page whenever its last row is bound, and each response is appended through update while
 * offset advances. Both network calls go through the shared request queue, show the progress bar
 * once queued, hide it in their callbacks and report results in a snackbar.
 */
package com.dordator.fillet

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import java.math.BigDecimal
import java.text.NumberFormat

import org.json.JSONObject

class SellerDetailActivity : AppCompatActivity() {

    private lateinit var viewAdapter: ProductsAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Number of products received so far, sent as the offset query parameter, so after a first
     * page of 20 the next request asks for offset=20.
     */
    var offset = 0
    /**
     * Set when a product page request is queued and cleared in both of its callbacks.
     */
    var requestInProgress = false
    lateinit var recyclerView: RecyclerView
    lateinit var sellerID: String
    lateinit var sellerName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seller_detail)
        // The id builds the request URLs; the name fills the subtitle and the message texts.
        sellerID = intent.getStringExtra(SELLER_ID)
        sellerName = intent.getStringExtra(SELLER_NAME)
        val actionbar = supportActionBar
        actionbar?.subtitle = sellerName

        viewManager = LinearLayoutManager(this)
        // The adapter starts empty and holds this activity so it can ask for further pages.
        viewAdapter = ProductsAdapter(mutableListOf(), this)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        // Only the first page is requested here; later pages are requested from onBindViewHolder.
        getProducts()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_seller_details, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Sending needs a stored username and a true verifiedEmail flag in the default shared
            // preferences; otherwise a snackbar says which check failed.
            R.id.actionSendMessageToSeller -> {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                val username = sharedPref.getString("username", null)
                if (username == null) {
                    showSnackbar(getString(R.string.not_signed_in))

                } else {
                    val verified = sharedPref.getBoolean("verifiedEmail", false)
                    if (verified) {
                        showSendMessageToSellerDialog()
                    } else {
                        showSnackbar(getString(R.string.email_not_verified, username))
                    }
                }
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showSendMessageToSellerDialog() {
        val message_edit_text = EditText(this)
        message_edit_text.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        // Caps the message at 140 characters.
        message_edit_text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(140))
        message_edit_text.hint = message_edit_text.resources.getString(R.string.message)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(message_edit_text)

        // Blank or whitespace-only text sends nothing; either button closes the dialog.
        val alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.send_message_to_seller_dialog_title)
                .setMessage(getString(R.string.send_message_to_seller_dialog_message, sellerName))
                .setView(layout)
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
                .setPositiveButton(R.string.send, DialogInterface.OnClickListener { dialog, id ->
                    message_edit_text.text?.takeIf {
                        it.isNotBlank()
                    }?.let {
                        sendMessageRequest(sellerID, sellerName, it.toString(), this)
                    }
                })
                .setCancelable(true)
        alert.show()
    }

    private fun sendMessageRequest(
            sellerID: String,
            sellerName: String,
            message: String,
            context: Context) {
        // The body is a JSON object with id and message, and getBody below sends the bytes
        // returned by gzip() on its text.
        val json = JSONObject()
        json.put("id", sellerID)
        json.put("message", message)
        val body = json.toString()
        requestQueue(context).add(object : FilletStringRequest(Request.Method.POST,
                "$REMOTE_URL/selling/message",
                getFilletOrganizationID(context),
                Response.Listener<String> { response ->
                    updateProgressBar(true)
                    showSnackbar(getString(R.string.message_sent, sellerName))
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    updateProgressBar(true)
                    showSnackbar(error.toString())
                }
        ) {
            override fun getBody(): ByteArray {
                return body.gzip()
            }
        })
        // The bar shows once the request is queued; both callbacks hide it, and the error case
        // puts the Volley error text in the snackbar.
        updateProgressBar(false)
    }

    private fun showSnackbar(message: String) {
        // Anchors the snackbar to the activity's content root.
        val container: View = findViewById(android.R.id.content)
        Snackbar.make(container, message, Snackbar.LENGTH_LONG).show()
    }

    private fun getProducts() {
        // Binding the last row again while a page is on its way asks for no second copy of it.
        if (requestInProgress) { return }
        requestInProgress = true
        val queue = requestQueue(this)
        // The offset parameter makes each call fetch the page after the products already received.
        val url = "$REMOTE_URL/sellers/$sellerID?offset=$offset"
        val jsObjRequest = JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                Response.Listener { response ->
                    requestInProgress = false
                    updateProgressBar(true)
                    // getJSONArray and getString throw JSONException when products or a product
                    // name is missing.
                    val jsonProducts = response.getJSONArray("products")
                    // A set drops identical entries within one page, since Product is a data class
                    // compared by name and price; offset then grows by the number kept.
                    val products = mutableSetOf<Product>()
                    (0 until jsonProducts.length()).forEach {
                        val jsonProduct = jsonProducts.getJSONObject(it)
                        val jsonProductName = jsonProduct.getString("name")
                        // A missing, zero or negative price becomes null, so the row shows no price.
                        val jsonProductPrice = { price: BigDecimal? -> if (price != null && price.signum() > 0) price else null }
                                .invoke(jsonProduct.optBigDecimal("price"))
                        products.add(Product(jsonProductName, jsonProductPrice))
                    }
                    offset += products.size
                    // An empty page leaves the list unchanged and triggers no redraw.
                    viewAdapter.update(products)
                }, Response.ErrorListener { error ->
            Log.e("Fillet", error.toString())
            // Offset is left as it was, so a later bind of the last row asks for the same page
            // again.
            requestInProgress = false
            updateProgressBar(true)
        })
        queue.add(jsObjRequest)
        updateProgressBar(false)
    }

    /**
     * True hides the bar with GONE; false shows it.
     */
    private fun updateProgressBar(hidden: Boolean) {
        val pb = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        pb.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * One product row; price is null when the server sent no positive price.
     */
    data class Product(val name: String,
                       var price: BigDecimal?)

    /**
     * Appends pages to the list it was given and calls back into the activity for more when the
     * last row is reached.
     */
    class ProductsAdapter(private var products: MutableList<Product>,
                          private val activity: SellerDetailActivity)
        : RecyclerView.Adapter<SellerProductViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): SellerProductViewHolder {
            // Inflates a seller_product row without attaching it, leaving that to RecyclerView.
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.seller_product, parent, false)

            return SellerProductViewHolder(itemView)
        }

        /**
         * Adds in the set's iteration order and redraws the whole list.
         */
        fun update(data: Set<Product>) {
            if (data.isNotEmpty()) {
                products.addAll(data)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: SellerProductViewHolder, position: Int) {
            // Load the next page once the last loaded item is shown
            if (position == products.size - 1) {
                // With 20 items, binding position 19 asks for the page at offset 20.
                activity.getProducts()
            }
            val product = products[position]
            holder.nameView.text = product.name
            // Formats in the device's default currency, e.g. 4.5 as "$4.50" in a US locale; a null
            // price leaves the text empty.
            holder.priceView.text = product.price?.let {
                NumberFormat.getCurrencyInstance().format(it)
            }
        }

        override fun getItemCount() = products.size
    }
}
