/*
 * Lists one category of orders, chosen by type: pending (new or sent), in delivery, or history
 * (completed or rejected). setOrders filters a set of orders by status and sorts the result in
 * descending natural order. notifyDataSetChanged reapplies that filter and pushes the result to
 * the adapter. The adapter and layout manager are built in onCreateView only when the host is
 * OrdersMainActivity, and onActivityCreated attaches them to the list.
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
import android.widget.LinearLayout

class OrderSelectFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: OrderAdapter
    /**
     * -1 matches no category, so setOrders throws until a valid type is assigned; newInstance sets
     * it first, and the value is saved and restored when the fragment is recreated.
     */
    var type: Int = -1

    private var filteredOrders : List<Order> = listOf<Order>()

    fun setOrders(orders : Set<Order>) {
        filteredOrders = when(type) {
            // new orders
            ORDERS_PENDING -> {
                orders.filter { it.status == ORDER_STATUS_NEW || it.status == ORDER_STATUS_SENT }
            }
            // delivery orders
            ORDERS_DELIVERY -> {
                orders.filter { it.status == ORDER_STATUS_DELIVERY }
            }
            // completed orders
            ORDERS_HISTORY -> {
                orders.filter { it.status == ORDER_STATUS_COMPLETED || it.status == ORDER_STATUS_REJECTED }
            }
            else -> {
                throw Exception("invalid display order type")
            }
        }.sortedDescending()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_TYPE, type)
        super.onSaveInstanceState(outState)
    }

    /**
     * Only valid after onCreateView has built viewAdapter; calling it earlier throws
     * UninitializedPropertyAccessException.
     */
    fun notifyDataSetChanged(orders : Set<Order>) {
        setOrders(orders)
        viewAdapter.update(filteredOrders)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Restores the type before onCreateView calls setOrders, which would otherwise throw
            // on -1 after recreation, because the recreated fragment starts from the default
            // value.
            type = savedInstanceState.getInt(STATE_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? OrdersMainActivity)?.let { activity ->
            setOrders(activity.allOrders)
            // Filtering the host's allOrders here, instead of relying on the orders given to
            // newInstance, also fills the list after recreation.
            viewManager = LinearLayoutManager(activity)
            viewAdapter = OrderAdapter(activity, filteredOrders)
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_select, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Skips all list setup if no view was created.
        val view = getView() ?: return

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(context, LinearLayout.VERTICAL))
        }

        // Gives the adapter a reference to the list it is attached to.
        viewAdapter.recyclerView = recyclerView
    }

    companion object {
        fun newInstance(orders: Set<Order>, type : Int): OrderSelectFragment {
            val fragment = OrderSelectFragment()
            fragment.type = type
            fragment.setOrders(orders)
            return fragment
        }

        const val STATE_TYPE = "statusType"
    }
}
