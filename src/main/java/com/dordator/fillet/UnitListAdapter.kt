/*
 * Shows each unit's name in a RecyclerView row and reports taps to the callback. myRecyclerView
 * must be assigned before any row is clicked, because the click handler uses it to map the view
 * back to a list position.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

// Note: takes a list and a callback to handle when items are tapped.

class UnitListAdapter(units: List<Unit>, private val callback: OnUnitSelectedListener) : RecyclerView.Adapter<SimpleViewHolder>() {
    private var units: List<Unit> = units
    lateinit var myRecyclerView : RecyclerView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.simple_text_view, parent, false)

        v.setOnClickListener{
            val pos = myRecyclerView.getChildLayoutPosition(it)
            // NO_POSITION means the view has no layout position, so the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) { return@setOnClickListener }

            callback.onUnitSelected(units[pos])
        }

        return SimpleViewHolder(v)
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    fun update(data: List<Unit>) {
        units = data
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return units.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val unit = units[position]

        holder.nameView.text = unit.name
    }
}
