/*
 * Backs a RecyclerView with a list of orders and passes a tapped row's order to the owning
 * OrdersMainActivity. Rows are bound from the current list by position, and update swaps the whole
 * list and redraws every row.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class OrderAdapter(private val activity: OrdersMainActivity, private var entities: List<Order>) : RecyclerView.Adapter<OrderViewHolder>() {

    fun update(data: List<Order>) {
        entities = data
        notifyDataSetChanged()
    }

    /**
     * Must be assigned before any row is tapped, because the click listener reads it to find the
     * tapped row's position.
     */
    lateinit var recyclerView: RecyclerView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.order_view_holder, parent, false)
        v.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val itemPosition = recyclerView.getChildLayoutPosition(v)
                if (itemPosition == RecyclerView.NO_POSITION) return
                val order = entities[itemPosition]
                activity.selectOrder(order)
            }
        })
        return OrderViewHolder(v)
    }


    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = entities[position]
        holder.update(order)
    }

    override fun getItemCount() = entities.size
}
