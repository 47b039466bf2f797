/*
 * Shows a paged, scrolling list of sellers fetched from the remote server, and lets the user open
 * a seller's products or start a search. onCreate connects a RecyclerView to DiscoverAdapter and
 * loads the first page. When the adapter binds the last row it calls getSellers, which fetches the
 * next page at the current offset and appends it through update. The offset and requestInProgress
 * fields are shared by the Volley callbacks and the adapter, and the in-progress flag stops a
 * second page request while one is pending. The search menu asks whether to search sellers or
 * products and passes that choice to the system search.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest

import org.json.JSONArray

/**
 * Key under which onSearchRequested stores the seller-or-product choice in the search app data
 * bundle.
 */
const val SEARCH_SELLERS = "search_sellers"

/**
 * Request code passed to startActivityForResult when a seller row opens SellerDetailActivity.
 */
const val SELLER_PRODUCTS_REQUEST = 1

/**
 * Intent extra keys for the seller id and name handed to SellerDetailActivity.
 */
const val SELLER_ID = "seller_id"

const val SELLER_NAME = "seller_name"

class DiscoverActivity : AppCompatActivity() {

    /**
     * Set by the search type dialog just before onSearchRequested reads it; true means search
     * sellers, false means search products.
     */
    var searchSellers = false

    private lateinit var viewAdapter: DiscoverAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Number of sellers loaded so far, sent as the offset query parameter so each request asks for
     * the next page.
     */
    var offset = 0
    /**
     * Stops getSellers from starting a second request while one is pending; both the success and
     * error listeners clear it.
     */
    var requestInProgress = false
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)

        // Data providers
        viewManager = LinearLayoutManager(this)
        // Backing list shared by reference with the adapter, which appends each new page to it.
        val mDataset = mutableListOf<Seller>()
        viewAdapter = DiscoverAdapter(mDataset, this)

        // RecyclerView
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

            // add dividers between items
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }

        // Loads the first page at offset 0; later pages are requested as the last row is bound.
        getSellers()
    }

    // Search menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search_sellers, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_search_selers -> {
                showSearchTypeSelect()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showSearchTypeSelect() {
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.search_sellers) { _, _ ->
                searchSellers = true
                // Both buttons go through onSearchRequested, so the chosen flag is packed into the
                // search app data.
                onSearchRequested()
            }
            .setNegativeButton(R.string.search_products) { _, _ ->
                searchSellers = false
                onSearchRequested()
            }
            .setCancelable(true)
            .show()
    }

    override fun onSearchRequested(): Boolean {
        val appData = Bundle()
        appData.putBoolean(SEARCH_SELLERS, searchSellers)
        // Starts with no initial query, no text selection and global search off; the bundle
        // carries the seller-or-product flag to the searchable activity.
        startSearch(null, false, appData, false)
        return true
    }

    // Requests
    private fun getSellers() {
        if (requestInProgress) {
            return
        }
        val queue = requestQueue(this)
        // For example, after 20 sellers have been loaded the request URL ends in
        // sellers?offset=20.
        val url = "$REMOTE_URL/sellers?offset=$offset"

        val request = JsonArrayRequest(Request.Method.GET, url, null, Response.Listener<JSONArray> { response ->
            updateProgressBar(true)

            // A set, so identical sellers within one response collapse to one entry, because
            // Seller is a data class compared on all its fields.
            val newSellers = mutableSetOf<Seller>()
            (0 until response.length()).map { response.getJSONObject(it) }.forEach {
                val id = it.getString("id")
                val name = it.getString("name")
                // Address and phone are optional in the JSON; id, name, numOfProducts and
                // pricesPublic are required, and getString, getInt and getBoolean throw
                // JSONException if they are missing.
                val address = it.optString("address")
                val phone = it.optString("phone")
                val numOfProducts = it.getInt("numOfProducts")
                val pricesPublic = it.getBoolean("pricesPublic")
                val seller = Seller(id, name, address, phone, numOfProducts, pricesPublic)
                newSellers.add(seller)
            }
            // The offset moves forward by the number of distinct sellers parsed; an empty page
            // leaves it unchanged.
            offset += newSellers.size
            viewAdapter.update(newSellers)
            requestInProgress = false
        }, Response.ErrorListener { error ->
            Log.e("Fillet", "$error")
            // The progress bar is also hidden on failure, and resetting the flag lets the next
            // bind of the last row retry the same offset.
            updateProgressBar(true)
            requestInProgress = false
        })
        // Sets a 120 second timeout per attempt with Volley's default retry count; the backoff
        // multiplier of 1 keeps the timeout from growing between retries.
        request.retryPolicy = DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f)


        requestInProgress = true
        queue.add(request)
        // Shown while the request is queued; both listeners hide it again.
        updateProgressBar(false)
    }

    /**
     * Passing true removes the indicator from the layout with GONE; passing false shows it.
     */
    private fun updateProgressBar(hidden: Boolean) {
        val ctrlActivityIndicator = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        ctrlActivityIndicator.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    // Model
    data class Seller(
        val id: String,
        val name: String,
        var address: String?,
        var phone: String?,
        val numOfProducts: Int,
        val pricesPublic: Boolean
    )

    // Adapter for updating the Activity
    class DiscoverAdapter(
        private var sellers: MutableList<Seller>,
        private val activity: DiscoverActivity
    ) : RecyclerView.Adapter<SellerDetailsViewHolder>() {

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellerDetailsViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.seller_details, parent, false).apply { setOnClickListener( object : View.OnClickListener {
                    // Open this seller page
                    override fun onClick(v: View?) {
                        // Maps the clicked row view back to its adapter position; NO_POSITION
                        // comes back when the view is no longer laid out.
                        val position = activity.recyclerView.getChildLayoutPosition(v!!)
                        if (position == RecyclerView.NO_POSITION) {
                            return
                        }
                        val seller = sellers[position]
                        // Sellers with zero products are listed but do not open a detail page.
                        if (seller.numOfProducts <= 0) {
                            return
                        }
                        val intent = Intent(v.context, SellerDetailActivity::class.java).apply {
                            putExtra(SELLER_ID, seller.id)
                            putExtra(SELLER_NAME, seller.name)
                        }
                        activity.startActivityForResult(intent, SELLER_PRODUCTS_REQUEST)
                    }
                })}
            return SellerDetailsViewHolder(view)
        }

        // Helper so the activity doesn't update the sellers directly
        fun update(data: MutableSet<Seller>) {
            // An empty page causes no redraw.
            if (data.isNotEmpty()) {
                sellers.addAll(data)
                notifyDataSetChanged()
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: SellerDetailsViewHolder, position: Int) {
            // Get next page
            if (position == sellers.size - 1) {
                // Binding the last row asks for the next page; getSellers returns at once if a
                // request is running, so repeated binds don't stack requests.
                activity.getSellers()
            }

            // - get element from the data set at this position
            val seller = sellers[position]

            // - replace the contents of the view with that element
            holder.nameView.text = seller.name
            holder.addressView.text = seller.address
            // Visibility is set in both branches because views are recycled and may still be GONE
            // from an earlier seller.
            if (seller.address.isNullOrBlank()) {
                holder.addressView.visibility = View.GONE
            } else {
                holder.addressView.visibility = View.VISIBLE
            }
            holder.phoneView.text = seller.phone
            if (seller.phone.isNullOrBlank()) {
                holder.phoneView.visibility = View.GONE
            } else {
                holder.phoneView.visibility = View.VISIBLE
            }
            holder.numOfProducts.text = seller.numOfProducts.formattedNumberOfItems(activity.resources)
            holder.pricesPublic.visibility = if (seller.pricesPublic) View.VISIBLE else View.GONE
        }

        // Return the size of the dataset
        override fun getItemCount() = sellers.size
    }
}
