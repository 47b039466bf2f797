/*
 * Shows a sale's items in platform simple_list_item_2 rows. setItems swaps the whole list and
 * redraws every row, as SaleDetailsReceiptActivity does once the sale loads.
 */
package core

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dordator.fillet.R
import java.text.NumberFormat

/**
 * The items of a sale, one row each: the name, then the amount and its unit.
 */
class SaleItemAdapter(private var items: List<Sale.Item>) : RecyclerView.Adapter<SaleItemAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(android.R.id.text1)
        val amount: TextView = itemView.findViewById(android.R.id.text2)
    }

    fun setItems(items: List<Sale.Item>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // The amount is formatted with the locale's number format and passed with the unit name
        // into formatted_display_amount. For example, an amount of 1.5 with unit "kg" supplies
        // "1.5" and "kg" in an English locale.
        holder.amount.text = holder.itemView.resources.getString(R.string.formatted_display_amount,
            NumberFormat.getNumberInstance().format(item.amount), item.unitName)
    }

    override fun getItemCount() = items.size
}
