/*
 * Row holder that finds the R.id.name TextView once, unless a caller passes in another view.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

open class NameViewHolder(
    itemView: View,
    val nameView: TextView = itemView.findViewById(R.id.name)
) : RecyclerView.ViewHolder(itemView)
