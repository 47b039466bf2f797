/*
 * Shows recipes in a RecyclerView and handles taps on them. update replaces the list with a
 * name-filtered, sorted copy and redraws it. onBindViewHolder fills each row from that list. The
 * click listener set in onCreateViewHolder maps the tapped row back to the same list by position,
 * then either returns the recipe ID to the calling activity or opens the recipe for editing.
 */
package com.dordator.fillet

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class RecipeListAdapter(private var instances: List<Recipe>, val activity: RecipeListActivity) : RecyclerView.Adapter<RecipeListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recipe_preview, parent, false)
        val h = ViewHolder(view)

        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The position comes from the activity's RecyclerView, so this adapter must be
                // attached to that same view for the index to match instances.
                val pos = activity.recipeRecyclerView.getChildLayoutPosition(v)

                // A view that is being removed or is not yet laid out has no position; without
                // this check instances[-1] would throw.
                if (pos == RecyclerView.NO_POSITION) {
                    return
                }

                val item = instances[pos]


                // callingActivity is non-null only when this screen was started for a result, so
                // the list then acts as a picker and returns PICK_RECIPE_REQUEST as the result
                // code.
                activity.callingActivity?.let{
                    // Picked for the caller: hand the recipe back
                    val intent = Intent()
                    intent.putExtra("RECIPE_ID", item.id)
                    activity.setResult(PICK_RECIPE_REQUEST, intent)
                    activity.finish()
                } ?: run {
                    val detailIntent = Intent(parent.context, RecipeDetailActivity::class.java)
                    detailIntent.putExtra("RECIPE_ID", item.id)
                    activity.startActivityForResult(detailIntent, EDIT_RECIPE_REQUEST)
                }
            }
        })

        return h
    }

    /**
     * A null newText keeps every recipe; otherwise only names containing it in any case remain,
     * e.g. "soup" keeps "Tomato Soup". The result is sorted by Recipe's natural order and the
     * whole list is redrawn.
     */
    fun update(data: Collection<Recipe>, newText: String?) {
        instances = (newText?.let { text ->
            data.filter{ it.name.contains(text, ignoreCase = true) }
        } ?: run {
            data
        }).sorted()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = instances[position]
        holder.nameView.setText(item.name)
        val na = holder.itemView.getResources().getString(R.string.not_available)
        // A missing cost and a cost that is not above zero both show the not-available text, so a
        // recipe costing 0 never shows a zero price.
        holder.cost.setText(item.cost()?.let{
            if (it.isGreaterThanZero()){
                NumberFormat.getCurrencyInstance().format(it)
            } else {
                na
            }
        } ?: na)
        // Yield is shown only when displayAmount is set; the unit name is passed as is and may be
        // null.
        holder.recipeYield.setText(item.displayAmount?.let {
            holder.itemView.getResources().getString(R.string.recipe_yield, NumberFormat.getNumberInstance().format(it), item.displayUnit?.name)
        } ?: na)

        // Per-unit cost needs components, a known cost, a yield in a known unit and the recipe's own
        // permission to show it; failing any of these shows "not available".
        holder.foodCostPerUnitOfYield.setText(if(item.hasComponents() && item.cost() != null && item.displayCostPerDisplayUnitOfYield() != null && item.shouldShowCostPerDisplayUnitOfYield()) {
            holder.itemView.getResources().getString(R.string.cost_per_display_unit, NumberFormat.getCurrencyInstance().format(item.displayCostPerDisplayUnitOfYield() ?: ""), item.displayUnit?.name)
        } else {
            na
        })
    }

    override fun getItemCount(): Int {
        return instances.size
    }

    /**
     * The three cost and yield views are looked up once per holder through default arguments;
     * nameView comes from NameViewHolder.
     */
    class ViewHolder(itemView: View,
                     val cost: TextView = itemView.findViewById(R.id.foodCost),
                     val recipeYield: TextView = itemView.findViewById(R.id.recipeYield),
                     val foodCostPerUnitOfYield: TextView = itemView.findViewById(R.id.foodCostPerDisplayUnitOfYield)) : NameViewHolder(itemView)

}
