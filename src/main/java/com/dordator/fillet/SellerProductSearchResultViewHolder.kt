/*
 * Keeps the productName and sellerName text views of one row, found once when the holder is made.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class SellerProductSearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val productNameView: TextView = itemView.findViewById(R.id.productName)
    val sellerNameView: TextView = itemView.findViewById(R.id.sellerName)
}
