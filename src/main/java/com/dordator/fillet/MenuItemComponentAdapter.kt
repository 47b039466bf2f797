/*
 * Binds a list of menu item components to rows of the RecyclerView in MenuItemDetailActivity,
 * showing each one's name, unit, amount, edible-portion-adjusted amount and food cost. Click
 * listeners are attached once, when a row is created, and look up the component by the row's
 * current layout position, so they always read the list most recently set by update. Tapping a row
 * opens the ingredient or recipe screen for a result, and the resolve button passes the component
 * to the activity's dialog. When no cost can be computed, the row shows the issue text and the
 * resolve button instead of a price.
 */
package com.dordator.fillet

import android.content.Intent
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import java.text.NumberFormat

class MenuItemComponentAdapter(private var instances: List<MenuItemComponent>, private val activity: MenuItemDetailActivity) : RecyclerView.Adapter<MenuItemComponentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recipe_ingredient, parent, false)

        val viewHolder = ViewHolder(itemView)

        // The position is read at click time rather than captured here, because this holder is
        // reused for other rows.
        viewHolder.itemView.setOnClickListener { view ->
            val position = activity.recyclerView.getChildLayoutPosition(view)
            // NO_POSITION comes up while a row is being removed or layout is pending, and the
            // click is then dropped.
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val component = instances[position]

            // Components that are neither ingredients nor recipes do nothing when tapped.
            if (component is MenuItemIngredient) {
                val menuItemIngredientIntent = Intent(parent.context, MenuItemIngredientActivity::class.java)
                menuItemIngredientIntent.putExtra("MENU_ITEM_INGREDIENT_ID", component.id)
                menuItemIngredientIntent.putExtra("MENU_ITEM_ID", component.menuItemID)
                activity.startActivityForResult(menuItemIngredientIntent, 10)
            } else if (component is MenuItemRecipe) {
                val menuItemRecipeIntent = Intent(parent.context, MenuItemRecipeActivity::class.java)
                menuItemRecipeIntent.putExtra("MENU_ITEM_RECIPE_ID", component.id)
                menuItemRecipeIntent.putExtra("MENU_ITEM_ID", component.menuItemID)
                activity.startActivityForResult(menuItemRecipeIntent, 10)
            }
        }

        itemView.findViewById<Button>(R.id.resolveIssue).setOnClickListener { view ->
            // The button sits inside the row, so the row's position comes from its parent
            val position = activity.recyclerView.getChildLayoutPosition(view.parent as View)
            if (position == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            val menuItemComponent = instances[position]
            activity.showResolveIssueDialog(menuItemComponent)
        }

        return viewHolder
    }

    /**
     * Replaces the whole list and redraws every row; listeners need no rebinding because they
     * index into instances when clicked.
     */
    fun update(data: List<MenuItemComponent>) {
        instances = data
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val instance = instances[position]
        // Recipe names get a prefix so they stand apart from ingredients.
        holder.nameView.text = if (instance is MenuItemRecipe) "\uD83C\uDF72 ${instance.getComponentName()}" else instance.getComponentName()
        holder.displayUnitView.text = instance.displayUnit?.name
        // A null amount shows the not_available string; otherwise the number is formatted for the
        // locale, e.g. 1500.5 becomes "1,500.5" in a US locale.
        holder.displayAmountView.text = instance.displayAmount?.let { NumberFormat.getNumberInstance().format(it) } ?: holder.itemView.resources.getString(R.string.not_available)
        // At most two fraction digits are kept, e.g. 0.3333 becomes "0.33"; the empty string
        // clears text left over in a recycled row.
        holder.adjustedDisplayAmountView.text = if (instance.amountAdjustedForEdiblePortion()) holder.itemView.context.resources.getString(R.string.adjusted_display_amount_wrapper, NumberFormat.getNumberInstance().apply { maximumFractionDigits = 2 }.format(instance.adjustedDisplayAmount())) else ""
        val foodCost = instance.foodCost()
        // Button visibility is set in both branches because a recycled holder keeps its previous
        // state.
        holder.costView.text = if (foodCost != null) {
            holder.resolveIssueButton.visibility = View.GONE;
            NumberFormat.getCurrencyInstance().format(foodCost)
        } else {
            holder.resolveIssueButton.visibility = View.VISIBLE;
            foodCostIssue(instance, holder.itemView.resources)
        }
    }

    /**
     * Returns null when conversionIssue matches none of the three cases, which leaves the cost
     * blank while the resolve button still shows.
     */
    private fun foodCostIssue(component: Component, resources: Resources): String? {
        return when (component.conversionIssue()) {
            Component.FoodCostCalculationIssue.PRICELESS -> "\uD83D\uDCB0 ${resources.getString(R.string.food_cost_issue_priceless, component.getComponentName())}"
            Component.FoodCostCalculationIssue.UNCONVERTIBLE -> "\u2696 ${resources.getString(R.string.food_cost_issue_unconvertible, component.getComponentName())}"
            Component.FoodCostCalculationIssue.GENERIC -> "\u2696 ${resources.getString(R.string.food_cost_issue_generic)}"
            else -> null
        }
    }

    override fun getItemCount(): Int {
        return instances.size
    }

    class ViewHolder(itemView: View,
                     val nameView: TextView = itemView.findViewById(R.id.name),
                     val displayUnitView: TextView = itemView.findViewById(R.id.unitName),
                     val displayAmountView: TextView = itemView.findViewById(R.id.displayAmount),
                     val resolveIssueButton: Button = itemView.findViewById(R.id.resolveIssue),
                     val adjustedDisplayAmountView: TextView = itemView.findViewById(R.id.adjustedDisplayAmount),
                     val costView: TextView = itemView.findViewById(R.id.cost)) : RecyclerView.ViewHolder(itemView)
}
