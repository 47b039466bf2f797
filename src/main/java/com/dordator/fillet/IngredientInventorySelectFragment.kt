/*
 * Fragment that shows every known ingredient in a selectable list and passes the tapped one to the
 * callback given to newInstance. onCreateView builds the layout manager and adapter, and
 * onActivityCreated attaches them to the recycler view and gives the adapter its recycler
 * reference for click lookups. notifyDataSetChanged re-reads Ingredient.instances and applies
 * queryText. Callers set queryText first, and may only call it once onCreateView has created the
 * adapter.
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

class IngredientInventorySelectFragment: Fragment() {
    companion object {
        fun newInstance(onSelect: ((Ingredient) -> kotlin.Unit)? = null): IngredientInventorySelectFragment {
            val vf = IngredientInventorySelectFragment()
            // The callback is held only in this field, not in the arguments bundle.
            vf.onSelect = onSelect
            return vf
        }
    }

    private var onSelect: ((Ingredient) -> kotlin.Unit)? = null
    /**
     * A null value means no filtering. It takes effect only on the next notifyDataSetChanged.
     */
    internal var queryText: String? = null

    //==================================================================================================================
    // begin custom
    //==================================================================================================================
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: IngredientInventoryListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    fun notifyDataSetChanged() {
        viewAdapter.update(Ingredient.instances.values, this.queryText)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The manager and adapter are created only while the fragment is attached to an activity.
        this.activity?.run {
            val self = this@IngredientInventorySelectFragment
            self.viewManager = LinearLayoutManager(this)
            // The first list is sorted but not filtered by queryText.
            self.viewAdapter = IngredientInventoryListAdapter(Ingredient.instances.values.sorted()) {
                // Reads onSelect when a row is tapped, not when the adapter is built.
                onSelect?.invoke(it)
            }
        }
        return inflater.inflate(R.layout.fragment_ingredient_inventory_select, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.run {
            val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

            recyclerView.apply {
                // The recycler view's own size does not depend on how many ingredients it shows.
                this.setHasFixedSize(true)
                this.layoutManager = this@IngredientInventorySelectFragment.viewManager
                this.adapter = this@IngredientInventorySelectFragment.viewAdapter
                this.addItemDecoration(DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL))
            }

            // Without this, the adapter's click handler would read an unassigned lateinit property
            // and throw.
            this@IngredientInventorySelectFragment.viewAdapter.myRecyclerView = recyclerView
            this@IngredientInventorySelectFragment.recyclerView = recyclerView
        }
    }
    //==================================================================================================================
    // end custom
    //==================================================================================================================
}
