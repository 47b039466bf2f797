/*
 * Shows search results for a keyword in a single list, as either sellers or products, depending on
 * a flag passed with the search request. The activity reads the keyword from the search intent,
 * fires a Volley request and parses the JSON array into result objects. It appends those results
 * to one of two adapters. Seller results are paged: binding the last row asks for the next page,
 * and an offset counts the rows received so far. A shared requestInProgress flag and a progress
 * bar follow each request from the moment it is queued until its response or error arrives.
 * Tapping any row opens SellerDetailActivity for the matching seller.
 */
package com.dordator.fillet

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest

import java.net.URLEncoder

/**
 * Only one of the two recycler/adapter pairs is initialised per instance, so code for the mode not
 * in use must never touch its lateinit fields.
 */
class SearchSellersActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var sellerRecyclerView: RecyclerView
    private lateinit var sellerViewAdapter: SearchSellersAdapter
    lateinit var productRecyclerView: RecyclerView
    private lateinit var productViewAdapter: SearchProductsAdapter

    /**
     * Keyword is set once from the search intent and reused, URL-encoded, by every later page
     * request.
     */
    var keyword = ""
    /**
     * Number of results received so far; the seller URL sends it so the server returns the next
     * page, e.g. after two pages of 20 it is 40.
     */
    var offset = 0

    /**
     * Blank address or phone values hide their row views when bound.
     */
    data class Seller(val id: String,
                      val name: String,
                      var address: String?,
                      var phone: String?,
                      val numOfProducts: Int,
                      val pricesPublic: Boolean)

    private data class ProductSearchResult(val productName: String, val sellerName: String, val sellerID: String)

    /**
     * Rows are only ever appended through update, so positions stay stable for the click handler.
     */
    private class SearchSellersAdapter(private var sellers: MutableList<Seller>, private val activity: SearchSellersActivity) : RecyclerView.Adapter<SellerDetailsViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellerDetailsViewHolder {
            return SellerDetailsViewHolder((LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.seller_details, parent, false))
                    .also {
                        it.setOnClickListener {
                            // The position is looked up at click time rather than captured when
                            // the holder is created, because holders are recycled across rows.
                            val position = activity.sellerRecyclerView.getChildLayoutPosition(it)
                            if (position == RecyclerView.NO_POSITION) { return@setOnClickListener }
                            val seller = sellers[position]
                            // Sellers with no products are not opened.
                            if (seller.numOfProducts <= 0) { return@setOnClickListener }

                            val context = it.context
                            val intent = Intent(context, SellerDetailActivity::class.java)

                            intent.putExtra(SELLER_ID, seller.id)
                            intent.putExtra(SELLER_NAME, seller.name)

                            activity.startActivityForResult(intent, SELLER_PRODUCTS_REQUEST)
                        }
                    })
        }

        /**
         * Within one response, duplicates collapse because the data class defines equality. Rows
         * already in the list are not checked, so an overlapping page would add them again. An
         * empty page skips the redraw.
         */
        fun update(data: Set<Seller>) {
            if (data.isNotEmpty()) {
                sellers.addAll(data)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: SellerDetailsViewHolder, position: Int) {
            // Binding the last row asks for the next page. With 20 sellers loaded, binding
            // position 19 calls getSellers with offset 20. Repeated binds while the request is
            // still running return early on requestInProgress.
            if (position == sellers.size - 1) {
                activity.getSellers()
            }

            val seller = sellers[position]
            holder.nameView.text = seller.name
            holder.addressView.text = seller.address
            // Both branches set visibility because a recycled holder may still have GONE or
            // VISIBLE from an earlier seller.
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
            holder.pricesPublic.visibility = if(seller.pricesPublic) View.VISIBLE else View.GONE
        }

        override fun getItemCount(): Int {
            return sellers.size
        }
    }

    /**
     * Product results are not paged: nothing here triggers a further load.
     */
    private class SearchProductsAdapter(private var products: MutableList<ProductSearchResult>, private val activity: SearchSellersActivity) : RecyclerView.Adapter<SellerProductSearchResultViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SellerProductSearchResultViewHolder {
            return SellerProductSearchResultViewHolder((LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.seller_product_search_result, parent, false))
                    .also {
                        it.setOnClickListener {
                            val position = activity.productRecyclerView.getChildLayoutPosition(it)
                            if (position == RecyclerView.NO_POSITION) { return@setOnClickListener }
                            val product = products[position]

                            val context = it.context
                            val intent = Intent(context, SellerDetailActivity::class.java)

                            intent.putExtra(SELLER_ID, product.sellerID)
                            intent.putExtra(SELLER_NAME, product.sellerName)

                            activity.startActivityForResult(intent, SELLER_PRODUCTS_REQUEST)
                        }
                    })
        }

        fun update(data: Set<ProductSearchResult>) {
            if (data.isNotEmpty()) {
                products.addAll(data)
                notifyDataSetChanged()
            }
        }

        override fun onBindViewHolder(holder: SellerProductSearchResultViewHolder, position: Int) {
            val productSearchResult = products[position]
            holder.productNameView.text = productSearchResult.productName
            holder.sellerNameView.text = productSearchResult.sellerName
        }

        override fun getItemCount(): Int {
            return products.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_sellers)

        // If no APP_DATA bundle comes with the intent, the activity defaults to seller search.
        val searchSellers = intent.getBundleExtra(SearchManager.APP_DATA)?.getBoolean(SEARCH_SELLERS) ?: true
        viewManager = LinearLayoutManager(this)
        // This choice fixes which adapter getSellers or getProducts may update for the lifetime of
        // the activity.
        if (searchSellers) {
            sellerViewAdapter = SearchSellersAdapter(mutableListOf<Seller>(), this)
            sellerRecyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = sellerViewAdapter
                addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
            }
        } else {
            productViewAdapter = SearchProductsAdapter(mutableListOf<ProductSearchResult>(), this)
            productRecyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = productViewAdapter
                addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
            }
        }

        // Results load only for a search action that carries a query; any other launch leaves the
        // list empty.
        if (Intent.ACTION_SEARCH == intent.action) {
            intent.getStringExtra(SearchManager.QUERY)?.also {
                keyword = it
                if (searchSellers) {
                    getSellers()
                } else {
                    getProducts()
                }
            }
        }
    }

    /**
     * Guards against overlapping requests. It is cleared in both the success and error listeners,
     * so a later bind can fetch again.
     */
    var requestInProgress = false
    private fun getProducts() {
        if (requestInProgress) { return }
        val requestQueue = requestQueue(this)
        // The keyword is encoded as UTF-8 so that spaces and symbols survive in the query string.
        val url = "$REMOTE_URL/selling/search?keyword=${URLEncoder.encode(keyword, "UTF-8")}"
        val getProductsRequest = JsonArrayRequest(Request.Method.GET, url, null,
                Response.Listener { response ->
                    updateProgressBar(true)

                    // Each element must hold a name and a seller object with a name and id; these
                    // are read with getString and getJSONObject, which throw when a key is
                    // missing.
                    val foundItem = mutableSetOf<ProductSearchResult>()
                    for (i in 0 until response.length()) {
                        val productJSON = response.getJSONObject(i)
                        val productName = productJSON.getString("name")
                        val sellerJSON = productJSON.getJSONObject("seller")
                        val sellerName = sellerJSON.getString("name")
                        val sellerID = sellerJSON.getString("id")

                        val product = ProductSearchResult(productName, sellerName, sellerID)
                        foundItem.add(product)
                    }
                    // The whole result set is added to offset in one step.
                    offset += foundItem.size

                    productViewAdapter.update(foundItem)

                    requestInProgress = false
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    // On failure the progress bar is hidden and the flag cleared, leaving offset
                    // unchanged, so the next last-row bind retries the same page.
                    updateProgressBar(true)
                    requestInProgress = false
                })

        requestQueue.add(getProductsRequest)
        updateProgressBar(false)
    }

    private fun getSellers() {
        if (requestInProgress) { return }
        val requestQueue = requestQueue(this)
        val url = "$REMOTE_URL/sellers?keyword=${URLEncoder.encode(keyword, "UTF-8")}&offset=$offset"
        val getSellersRequest = JsonArrayRequest(Request.Method.GET, url, null,
                Response.Listener { response ->
                    updateProgressBar(true)

                    val foundItem = mutableSetOf<Seller>()
                    for (i in 0 until response.length()) {
                        val obj = response.getJSONObject(i)

                        val id = obj.getString("id")
                        val name = obj.getString("name")
                        // optString gives a string even when the key is absent, so a missing
                        // address or phone reaches the adapter as blank and is hidden there.
                        val address = obj.optString("address")
                        val phone = obj.optString("phone")
                        val numOfProducts = obj.getInt("numOfProducts")
                        val pricePublic = obj.getBoolean("pricesPublic")

                        val seller = Seller(id, name, address, phone, numOfProducts, pricePublic)
                        foundItem.add(seller)
                    }
                    offset += foundItem.size

                    sellerViewAdapter.update(foundItem)

                    requestInProgress = false
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    updateProgressBar(true)
                    requestInProgress = false
                })
        // Timeout is 120000 ms with the default retry count. The backoff multiplier of 1 keeps
        // each retry at the same timeout instead of growing it.
        getSellersRequest.retryPolicy = DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f)

        // The flag is set before queuing, so binds that occur during the request do not start a
        // second page fetch.
        requestInProgress = true
        requestQueue.add(getSellersRequest)
        // The spinner is shown after queuing; both listeners hide it again.
        updateProgressBar(false)
    }

    /**
     * Passing true hides the indicator with GONE; passing false shows it.
     */
    private fun updateProgressBar(hidden: Boolean) {
        findViewById<ProgressBar>(R.id.ctrlActivityIndicator).apply {
            visibility = if (hidden) { View.GONE } else { View.VISIBLE }
        }
    }
}
