/*
 * Looks up the name, address, phone, numOfProducts and pricesPublic text views of one row once, so
 * binding code can set them directly.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

class SellerDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.name)
    val addressView: TextView = itemView.findViewById(R.id.address)
    val phoneView: TextView = itemView.findViewById(R.id.phone)
    val numOfProducts: TextView = itemView.findViewById(R.id.numOfProducts)
    val pricesPublic: TextView = itemView.findViewById(R.id.pricesPublic)
}
