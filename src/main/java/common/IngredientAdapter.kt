/*
 * Shows the given ingredients in the list's own order, one platform simple_list_item_1 row each.
 * The inflated row is itself the TextView, so the holder keeps it as both the item view and the
 * name field.
 */
package common

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.dordator.fillet.Ingredient

/**
 * A list of ingredients by name.
 */
class IngredientAdapter(private val ingredients: List<Ingredient>) : RecyclerView.Adapter<IngredientAdapter.ViewHolder>() {

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun getItemCount() = ingredients.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.text = ingredients[position].name
    }
}
