/*
 * Binds a list of inventory locations to rows that show each location's name, and reports a tapped
 * row through the optional onSelect callback. A click is turned into a list index via
 * myRecyclerView, which the owner must assign before any row is tapped. update swaps in a whole
 * new list and redraws every row.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class InventoryLocationListAdapter(
        private var entities: List<InventoryLocation>,
        private val onSelect: ((InventoryLocation) -> kotlin.Unit)?
) : RecyclerView.Adapter<SimpleViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_text_view, parent, false)
        view.setOnClickListener { v ->
            val itemPosition = myRecyclerView.getChildLayoutPosition(v)
            // A row that is not laid out, or is being removed, has no position, so the tap is
            // ignored.
            if (itemPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val entity = entities[itemPosition]

            onSelect?.invoke(entity)
        }
        return SimpleViewHolder(view)
    }

    lateinit var myRecyclerView: RecyclerView

    fun update(data: List<InventoryLocation>) {
        entities = data
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val entity = entities[position]

        holder.nameView.text = entity.name
    }

    override fun getItemCount() = entities.size

}
