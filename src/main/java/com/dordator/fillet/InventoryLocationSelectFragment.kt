/*
 * Embeddable picker that shows the loaded inventory locations in sorted order. It passes a tapped
 * location to the callback given to newInstance. onCreateView builds the layout manager and
 * adapter, and onActivityCreated attaches them to the RecyclerView, so notifyDataSetChanged works
 * only once onCreateView has run. The host calls notifyDataSetChanged to reload the list from the
 * in-memory instances map.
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

class InventoryLocationSelectFragment: Fragment() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: InventoryLocationListAdapter

    private var onSelect: ((InventoryLocation) -> kotlin.Unit)? = null

    companion object {
        fun newInstance(onSelect: ((InventoryLocation) -> kotlin.Unit)? = null): InventoryLocationSelectFragment {
            val fragment = InventoryLocationSelectFragment()
            // The callback is kept only in this field, not in the arguments bundle. An instance
            // the framework recreates with the no-argument constructor starts with null, and its
            // taps do nothing.
            fragment.onSelect = onSelect
            return fragment
        }
    }

    private fun instances(): List<InventoryLocation> = InventoryLocation.instances.values.sorted()

    fun notifyDataSetChanged() = viewAdapter.update(instances())

    private lateinit var recyclerView: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // viewManager and viewAdapter are assigned only when an activity is attached.
        // onActivityCreated and notifyDataSetChanged rely on both.
        activity?.let { a ->
            viewManager = LinearLayoutManager(a)

            // The lambda reads the onSelect field at tap time, so a null callback simply makes
            // taps do nothing.
            viewAdapter = InventoryLocationListAdapter(instances()) { onSelect?.invoke(it) }
        }

        return inflater.inflate(R.layout.fragment_inventory_location_select, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // view is the layout returned from onCreateView, so the recycler_view found here belongs
        // to fragment_inventory_location_select.
        view?.let { v ->
            recyclerView = v.findViewById<RecyclerView>(R.id.recycler_view).apply {
                // use this setting to improve performance if you know that changes
                // in content do not change the layout size of the RecyclerView
                setHasFixedSize(true)

                // use a linear layout manager
                layoutManager = viewManager

                // specify an viewAdapter
                adapter = viewAdapter

                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }

            // The adapter resolves clicked rows through this reference, so it has to be set before
            // the user can tap.
            viewAdapter.myRecyclerView = recyclerView
        }
    }
}
