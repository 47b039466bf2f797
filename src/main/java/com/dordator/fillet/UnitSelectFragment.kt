/*
 * Shows one category of units in a list, picked by the UNIT_TYPE argument that newInstance stores
 * in the fragment's Bundle, and passes any tapped unit up to the listener set by the host.
 * onCreateView builds the layout manager and adapter from units(), then onActivityCreated attaches
 * them to the inflated RecyclerView. Both must run, in that order, before notifyDataSetChanged can
 * reload the list.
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

class UnitSelectFragment : Fragment(), OnUnitSelectedListener {
    override fun onUnitSelected(unit: Unit) {
        // Relays the adapter's selection to the host. callback is lateinit, so
        // setOnUnitSelectedListener must run first, or this throws
        // UninitializedPropertyAccessException.
        callback.onUnitSelected(unit)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: UnitListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var callback: OnUnitSelectedListener

    fun setOnUnitSelectedListener(callback: OnUnitSelectedListener) {
        this.callback = callback
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // initialize recycler view
        activity?.let {
            // Both fields are built only while attached to an activity. If activity is null they
            // stay uninitialized, and onActivityCreated fails when it reads them.
            viewManager = LinearLayoutManager(it)
            viewAdapter = UnitListAdapter(units(), this)
        }

        return inflater.inflate(R.layout.fragment_unit_select, container, false)
    }

    fun units(): List<Unit> {
        val bundle = arguments ?: return emptyList()

        // Mass and volume come from StandardUnit.standardUnits, split by isVolumetric and sorted
        // by ascending amount. Recipe and ingredient lists use the parent's own units in natural
        // order. Missing arguments, a missing ID, an unknown parent or an unknown type all give an
        // empty list.
        return when (bundle.getString(UNIT_TYPE)) {
            UNIT_TYPE_MASS -> {
                StandardUnit.standardUnits.filter { !it.value.isVolumetric() }.values.sortedBy { it.amount }
            }
            UNIT_TYPE_VOLUME -> {
                StandardUnit.standardUnits.filter { it.value.isVolumetric() }.values.sortedBy { it.amount }
            }
            UNIT_TYPE_RECIPE -> {
                val id = bundle.getString(RECIPE_ID)
                if (id != null) {
                    Recipe.instances[id]?.units?.sorted() ?: emptyList()
                } else {
                    emptyList()
                }
            }
            UNIT_TYPE_INGREDIENT -> {
                val id = bundle.getString(INGREDIENT_ID)
                if (id != null) {
                    Ingredient.instances[id]?.units?.sorted() ?: emptyList()
                } else {
                    emptyList()
                }
            }
            else -> {
                emptyList()
            }
        }
    }

    fun notifyDataSetChanged() {
        // Re-reads units() so newly added parent units appear. Requires viewAdapter from
        // onCreateView.
        viewAdapter.update(units())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.findViewById<RecyclerView>(R.id.unit_select_recycler_view)?.apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify a viewAdapter
            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

            // Keeps the view and gives it to the adapter through myRecyclerView.
            recyclerView = this

            // callback
            viewAdapter.myRecyclerView = recyclerView
        }
    }

    companion object {

        /**
         * Returns a new instance of this fragment for the given unit
         * type and optional parent ID.
         */
        fun newInstance(type: String, parent: String? = null): UnitSelectFragment {
            val fragment = UnitSelectFragment()

            val args = Bundle()
            args.putString(UNIT_TYPE, type)
            // The ID goes under INGREDIENT_ID only for the ingredient type. Any other type, such
            // as RECIPE, stores it under RECIPE_ID, which units() reads back in its recipe branch.
            if (parent != null) {
                when (type) {
                    UNIT_TYPE_INGREDIENT -> {
                        args.putString(INGREDIENT_ID, parent)
                    }
                    else -> {
                        args.putString(RECIPE_ID, parent)
                    }
                }
            }

            fragment.arguments = args
            return fragment
        }
    }
}
