/*
 * Holds the six text views of one order row, which are looked up once when the holder is built,
 * and fills them from an Order in update. Each field is formatted by a helper on Order or on its
 * item count, using the row's resources.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class OrderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val vendorNameView: TextView = itemView.findViewById(R.id.vendorName)
    val orderStatusView: TextView = itemView.findViewById(R.id.status)
    val referenceView: TextView = itemView.findViewById(R.id.reference)
    val numberOfItemsView: TextView = itemView.findViewById(R.id.numberOfItems)
    val totalView: TextView = itemView.findViewById(R.id.total)
    val dateView: TextView = itemView.findViewById(R.id.date)

    /**
     * Every field is overwritten on each call, so a recycled row keeps no text from the order it
     * showed before.
     */
    fun update(order: Order) {
        vendorNameView.text = order.vendorName
        orderStatusView.text = order.formattedStatus(itemView.resources)
        referenceView.text = order.formattedReference(itemView.resources)
        numberOfItemsView.text = order.itemCount.formattedNumberOfItems(itemView.resources)
        totalView.text = order.formattedTotal(itemView.resources)
        dateView.text = order.formattedDateCreated()
    }
}
