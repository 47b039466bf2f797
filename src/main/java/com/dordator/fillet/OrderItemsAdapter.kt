/*
 * Lists OrderItem rows in a RecyclerView. update replaces the whole list with the given set sorted
 * by ingredient name and redraws every row. Each row shows the name, a currency cost, a price line
 * and an amount line built from string resources.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class OrderItemsAdapter(
    private var instances: List<OrderItem>
) :
    RecyclerView.Adapter<OrderItemsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.order_item, parent, false)

        return ViewHolder(view)
    }

    /**
     * The set is sorted with OrderItem.compareTo, by ingredient name. notifyDataSetChanged then
     * rebinds every visible row, since no finer change is reported.
     */
    fun update(data: Set<OrderItem>) {
        instances = data.sorted()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = instances[position]

        holder.nameView.text = item.ingredientName
        // cost is a Double?, so this goes through Format.format(Object).
        holder.costView.text = NumberFormat.getCurrencyInstance().format(item.cost)
        // It uses the same order_item_price resource as OrderItemRequest.formattedPrice, and needs
        // no null check because price, priceAmount and priceUnitName are non-null in OrderItem.
        holder.priceView.text = holder.itemView.resources.getString(
            R.string.order_item_price,
            NumberFormat.getCurrencyInstance().format(item.price),
            NumberFormat.getNumberInstance().format(item.priceAmount),
            item.priceUnitName
        )
        holder.amountView.text = holder.itemView.resources.getString(
            R.string.order_item_amount,
            NumberFormat.getNumberInstance().format(item.amount),
            item.unitName
        )
    }

    override fun getItemCount(): Int {
        return instances.size
    }

    class ViewHolder(
        itemView: View,
        val nameView: TextView = itemView.findViewById(R.id.name),
        val priceView: TextView = itemView.findViewById(R.id.price),
        val costView: TextView = itemView.findViewById(R.id.cost),
        val amountView: TextView = itemView.findViewById(R.id.amount)
    ) : RecyclerView.ViewHolder(itemView)
}
