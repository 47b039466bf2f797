/*
 * Keeps the name and price text views of one product row, which ProductsAdapter fills when
 * binding.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class SellerProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.name)
    val priceView: TextView = itemView.findViewById(R.id.price)
}
