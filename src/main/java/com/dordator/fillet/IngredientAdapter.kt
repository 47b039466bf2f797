/*
 * Shows ingredients in a list with each name and its lowest display price, and turns a tap into
 * either a pick returned to the calling screen or a jump to that ingredient's detail screen.
 * update replaces the shown list with a name-filtered, sorted copy and redraws. Row binding and
 * the click handler both index into that same list by position, so the positions they use always
 * refer to the latest update.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class IngredientAdapter(private var instances: List<Ingredient>, private val activity: IngredientListActivity)
    : RecyclerView.Adapter<IngredientAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.ingredient_preview, parent, false)
        view.setOnClickListener {
            // The position comes from the host activity's RecyclerView; a view not currently laid
            // out yields NO_POSITION and the tap is ignored.
            val position = activity.ingredientRecyclerView.getChildLayoutPosition(it)
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val instance = instances[position]
            // callingActivity is non-null only when this screen was started for a result, so it
            // acts as a picker: it returns the id with code RESULT_FIRST_USER + 1 and closes.
            if (activity.callingActivity != null) {
                val intent = Intent()
                intent.putExtra("INGREDIENT_ID", instance.id)
                activity.setResult(Activity.RESULT_FIRST_USER + 1, intent)
                activity.finish()
            } else {
                val intent = Intent(parent.context, IngredientDetailActivity::class.java)
                intent.putExtra("INGREDIENT_ID", instance.id)
                activity.startActivityForResult(intent, EDIT_INGREDIENT_REQUEST)
            }
        }
        return ViewHolder(view)
    }

    /**
     * A null filter keeps every ingredient; otherwise the match ignores case, so "tom" keeps
     * "Tomato". Sorting uses Ingredient's own ordering.
     */
    fun update(data: Collection<Ingredient>, newText: String?) {
        val filteredInstances = if (newText != null) {
            data.filter {
                it.name.contains(newText, true)
            }
        }
        else data
        this.instances = filteredInstances.sorted()
        // The whole list is redrawn because filtering and sorting can move any row.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val instance = instances[position]
        holder.nameView.text = instance.name
        holder.lowestCost.text = lowestCostOrEmpty(instance, holder.itemView.resources)
    }

    override fun getItemCount(): Int {
        return instances.size
    }

    class ViewHolder(itemView: View,
                     val lowestCost: TextView = itemView.findViewById(R.id.lowestCost)
    ): NameViewHolder(itemView)

    /**
     * Gives an empty string when no lowest display price is found; otherwise it fills the string
     * resource with the locale's currency format for the price, the locale's number format for the
     * amount, and the unit name, which may be null.
     */
    private fun lowestCostOrEmpty(instance: Ingredient, resources: Resources): String {
        var retVal = ""
        val vendorIngredient = instance.findLowestDisplayPrice()
        if (vendorIngredient != null) {
            retVal = resources.getString(R.string.price_per_display_amount_display_unit,
                NumberFormat.getCurrencyInstance().format(vendorIngredient.displayPrice),
                NumberFormat.getInstance().format(vendorIngredient.displayAmount),
                vendorIngredient.displayUnit?.name)
        }
        return retVal
    }

}
