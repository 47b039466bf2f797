/*
 * RecyclerView adapter that lists ingredient names, sorted and optionally filtered by a search
 * text. Each row's click handler maps the clicked view back to a list position through
 * myRecyclerView, so that field must be assigned before any row is tapped. update replaces the
 * whole list and redraws it.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class IngredientInventoryListAdapter(private var instances: List<Ingredient>, private val onSelect: ((Ingredient) -> kotlin.Unit)?): RecyclerView.Adapter<SimpleViewHolder>() {
    /**
     * The host assigns this; row clicks use it to find positions.
     */
    lateinit var myRecyclerView: RecyclerView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val textView = inflater.inflate(R.layout.simple_text_view, parent, false)

        textView.setOnClickListener {
            val position = myRecyclerView.getChildLayoutPosition(it)

            // Skips clicks on rows that have no layout position, such as a row that is being
            // removed.
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val ingredient = instances[position]
            onSelect?.invoke(ingredient)
        }

        return SimpleViewHolder(textView)
    }

    fun update(data: Collection<Ingredient>, newText: String?) {
        // Keeps names containing newText as a case-insensitive substring, so "ap" matches "Grape".
        // A null newText keeps every ingredient. Sorting uses Ingredient's natural order.
        this.instances = (newText?.let { data.filter { ingredient -> ingredient.name.contains(newText, ignoreCase = true)  } } ?: data).sorted()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val ingredient = this.instances[position]
        holder.nameView.text = ingredient.name
    }

    override fun getItemCount(): Int {
        return this.instances.size
    }
}
