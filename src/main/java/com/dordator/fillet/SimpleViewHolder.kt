package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

/**
 * Basic view holder that just displays a single string as a view
 */
class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Throws ClassCastException unless the item view is itself a TextView.
     */
    val nameView = itemView as TextView
}
