/*
 * Shows the prices of one ingredient or one vendor as a sorted list and passes a tapped price on
 * to a listener. The factory methods put an id into the arguments bundle. onCreateView looks that
 * id up in the instances map, sorts the prices and builds the adapter with this fragment as its
 * click listener. onActivityCreated then attaches the layout manager and adapter to the
 * RecyclerView in the inflated layout. notifyDataSetChanged rebuilds the sorted list from the same
 * ingredient or vendor.
 */
package com.dordator.fillet

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class PricesFragment : Fragment(), OnPriceSelectedListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: IngredientVendorListActivityAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    var ingredient: Ingredient? = null
    var vendor: Vendor? = null

    /**
     * Set through setOnPriceSelectedListener; it must be set before any price is tapped, because
     * onPriceSelected reads it without a check.
     */
    private lateinit var callback: OnPriceSelectedListener

    fun setOnPriceSelectedListener(callback: OnPriceSelectedListener) {
        this.callback = callback
    }

    /**
     * The adapter gets this fragment as its listener, so each tap arrives here and is passed on
     * unchanged to the callback.
     */
    override fun onPriceSelected(price: VendorIngredient) {
        this.callback.onPriceSelected(price)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        arguments?.let { arguments ->
            val ingId = arguments.getString(ARG_INGREDIENT_ID)
            if (ingId != null) {
                // getValue throws if no entry has this id, so the id must already be a key in
                // Ingredient.instances.
                ingredient = Ingredient.instances.getValue(ingId)
            }
            val venId = arguments.getString(ARG_VENDOR_ID)
            if (venId != null) {
                vendor = Vendor.instances.getValue(venId)
            }
        }

        var data: Pair<List<VendorIngredient>, ShowName>

        activity?. let {
            // An ingredient wins over a vendor. With both ids set, the ingredient's prices are
            // shown, sorted by vendor, with ShowName.Vendor. With only a vendor id, prices are
            // sorted by ingredient. With neither, creating the view throws.
            data = this.ingredient?. let {
                var sortedPrices = it.prices.sortedBy { it.vendor }
                Pair(sortedPrices, ShowName.Vendor)
            } ?: run {
                this.vendor?. let {
                    var sortedPrices = it.prices.sortedBy { it.ingredient }
                    Pair(sortedPrices, ShowName.Ingredient)
                }
            } ?: run {
                throw Exception("vendor and ingredient is null when displaying prices")
            }

            // viewManager and viewAdapter are set only when an activity is attached, and
            // onActivityCreated reads both.
            viewManager = LinearLayoutManager(it)
            viewAdapter = IngredientVendorListActivityAdapter(data.first, data.second, this)
        }

        return inflater.inflate(R.layout.activity_ingredient_vendor_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.let {
            recyclerView = it.findViewById<RecyclerView>(R.id.ingredient_vendor_recycler_view).apply {
                setHasFixedSize(true)

                layoutManager = viewManager
                adapter = viewAdapter

                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }

            // The adapter gets its RecyclerView only after the view is found in the inflated
            // layout.
            viewAdapter.myRecyclerView = recyclerView
        }

    }

    fun notifyDataSetChanged() {
        // This uses the same choice and sort order as onCreateView, but falls back to an empty
        // list instead of throwing.
        var newData: List<VendorIngredient>? = this.ingredient?. let {
            it.prices.sortedBy { price -> price.vendor }
        }?: run {
            this.vendor?. let {
                it.prices.sortedBy { price -> price.ingredient }
            }
        }
        viewAdapter.update(newData ?: emptyList<VendorIngredient>())
    }

    /**
     * A host told of a click on this fragment.
     */
    interface MyListener {
        fun onClick()
    }

    companion object {
        const val ARG_INGREDIENT_ID = "ingredient_id"
        const val ARG_VENDOR_ID = "vendor_id"

        /**
         * The given function receives the tapped price.
         */
        fun newInstance(vendor: Vendor, listener: (VendorIngredient) -> kotlin.Unit) : PricesFragment =
            newInstance(vendor).apply {
                setOnPriceSelectedListener(object : OnPriceSelectedListener {
                    override fun onPriceSelected(price: VendorIngredient) = listener(price)
                })
            }

        fun newInstance(vendor: Vendor) : PricesFragment {
            var args = Bundle()
            args.putString(ARG_VENDOR_ID, vendor.id)
            return newInstance(args)
        }

        fun newInstance(ingredient: Ingredient) :  PricesFragment {
            var args = Bundle()
            args.putString(ARG_INGREDIENT_ID, ingredient.id)
            return newInstance(args)
        }

        private fun newInstance(args: Bundle) : PricesFragment {
            val fragment = PricesFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
