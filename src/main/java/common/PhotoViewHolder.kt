package common

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dordator.fillet.R

/**
 * One row of a photo list (layout simple_detail_text_view): when the photo was taken and its number.
 */
class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val dateView: TextView = itemView.findViewById(R.id.date)
    val indexView: TextView = itemView.findViewById(R.id.index)
}
