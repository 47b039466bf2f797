/*
 * Shows the order's item requests in a RecyclerView, one order_item_full_detail row per
 * OrderItemRequest, with vendor name, ingredient, price, amount and cost. The activity is kept
 * only for its resources, which the item's formatting methods need. The vendor name comes from the
 * VendorIngredient.instances lookup.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class OrderFinalizeViewItemsAdapter(
    private val activity: OrderFinalizeViewItemsActivity,
    var items: List<OrderItemRequest>
) :
    RecyclerView.Adapter<OrderFinalizeViewItemsAdapter.ViewHolder>() {
    lateinit var myRecyclerView: RecyclerView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.order_item_full_detail, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row is read through holder.adapterPosition rather than the position argument, so it
        // follows the holder's current adapter position.
        val item = items[holder.adapterPosition]
        // The vendor name is looked up in VendorIngredient.instances by the item's priceID; if no
        // entry or vendor is found, the text is set to null.
        val vendor = VendorIngredient.instances[item.priceID]?.vendor?.name
        holder.vendor.text = vendor
        holder.ingredient.text = item.name
        // formattedPrice returns null unless price, priceAmount and priceUnitName are all present.
        holder.price.text = item.formattedPrice(activity.resources)
        holder.amount.text = item.formattedAmount(activity.resources)
        // A null cost leaves a null text; otherwise cost is formatted as currency in the default
        // locale.
        holder.cost.text = item.cost?.let { NumberFormat.getCurrencyInstance().format(it) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(
        itemView: View,
        val vendor: TextView = itemView.findViewById(R.id.vendorName),
        val ingredient: TextView = itemView.findViewById(R.id.ingredientName),
        val price: TextView = itemView.findViewById(R.id.price),
        val cost: TextView = itemView.findViewById(R.id.cost),
        val amount: TextView = itemView.findViewById(R.id.amount)
    ) : RecyclerView.ViewHolder(itemView)
}
