/*
 * Backs a recipe's ingredient list: each row shows one RecipeComponent's name, display unit,
 * amount, edible-portion adjusted amount, and either its food cost or a message about why the cost
 * can't be worked out. onCreateViewHolder inflates a row and attaches two click listeners. Both
 * find the row's position through the activity's recyclerView at click time and read the current
 * instances list, so they still work after update swaps the list. A row tap opens the editor that
 * matches the component's kind, and the resolve-issue button passes the component to the
 * activity's dialog. onBindViewHolder fills the views, and it shows the issue button only when
 * foodCost is null.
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

/**
 * instances is a var so that update can replace it; the listeners index into it when clicked and
 * do not hold a row's item.
 */
internal class RecipeIngredientAdapter(private var instances: List<RecipeComponent>,
                                       private val activity: RecipeDetailActivity) : RecyclerView.Adapter<RecipeIngredientAdapter.ViewHolder>() {

    /**
     * The default parameters look up every child view once, when the holder is built, so binding
     * does not search the row again.
     */
    internal class ViewHolder(itemView: View,
                              val nameView: TextView = itemView.findViewById(R.id.name),
                              val displayUnitView: TextView = itemView.findViewById(R.id.unitName),
                              val resolveIssueButton: Button = itemView.findViewById(R.id.resolveIssue),
                              val displayAmountView: TextView = itemView.findViewById(R.id.displayAmount),
                              val adjustedDisplayAmountView: TextView = itemView.findViewById(R.id.adjustedDisplayAmount),
                              val costView: TextView = itemView.findViewById(R.id.cost))
        : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeIngredientAdapter.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recipe_ingredient, parent, false)
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // getChildLayoutPosition returns NO_POSITION for a view that is not in the current
                // layout, for example one being removed; the tap is then ignored rather than
                // indexing the list.
                val position = activity.recyclerView.getChildLayoutPosition(view)
                if (position == RecyclerView.NO_POSITION) {
                    return
                }

                val recipeComponent = instances[position]
                // An ingredient row opens its editor only when both recipe and ingredient are
                // non-null; otherwise the tap does nothing.
                if (recipeComponent is RecipeIngredient) {
                    val recipe = recipeComponent.recipe
                    if (recipe != null) {
                        val ingredient = recipeComponent.ingredient
                        if (ingredient != null) {
                            val intent = Intent(parent.context, RecipeIngredientActivity::class.java)
                            intent.putExtra("RECIPE_INGREDIENT_ID", recipeComponent.id)
                            intent.putExtra("RECIPE_ID", recipe.id)
                            intent.putExtra("INGREDIENT_ID", ingredient.id)
                            // The two editors are started with different request codes.
                            activity.startActivityForResult(intent, EDIT_RECIPE_INGREDIENT_REQUEST)
                        }
                    }
                } else if (recipeComponent is SubRecipe){
                    // A sub-recipe row checks only that recipe is non-null; sourceRecipe is read
                    // as non-null.
                    val recipe = recipeComponent.recipe
                    if (recipe != null) {
                        val sourceRecipe = recipeComponent.sourceRecipe
                        val intent = Intent(parent.context, SubRecipeActivity::class.java)
                        intent.putExtra("SUB_RECIPE_ID", recipeComponent.id)
                        intent.putExtra("RECIPE_ID", recipe.id)
                        intent.putExtra("SOURCE_RECIPE_ID", sourceRecipe.id)
                        activity.startActivityForResult(intent, EDIT_SUB_RECIPE_REQUEST)
                    }
                }
            }
        })
        /**
         * The Button takes its own clicks, so a press on it does not reach the row listener above.
         */
        val button: Button = itemView.findViewById(R.id.resolveIssue)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button sits inside the row view, so look up the row's position
                val index = activity.recyclerView.getChildLayoutPosition(view.parent as View)
                if (index == RecyclerView.NO_POSITION) {
                    return
                }

                val instance = instances[index]

                activity.showResolveIssueDialog(instance)
            }
        })
        return ViewHolder(itemView)
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no per-item change is computed for
     * the new list.
     */
    fun update(data: List<RecipeComponent>) {
        instances = data
        notifyDataSetChanged()
    }

    /**
     * Turns conversionIssue into display text. GENERIC and UNCONVERTIBLE share one prefix and
     * PRICELESS uses another. UNCONVERTIBLE and PRICELESS pass the component name into their
     * string resource. A null issue gives null, which leaves the cost view empty.
     */
    private fun foodCostIssue(component: Component, resources: Resources): String? {
        val conversionIssue = component.conversionIssue()

        val warningEmoji = "\u2696"
        val moneyEmoji = "\uD83D\uDCB0"
        val emoji = "$warningEmoji "
        val issueMessage = when (conversionIssue) {
            Component.FoodCostCalculationIssue.GENERIC -> emoji + resources.getString(
                R.string.food_cost_issue_generic)
            Component.FoodCostCalculationIssue.UNCONVERTIBLE -> emoji + resources.getString(R.string.food_cost_issue_unconvertible, component.getComponentName())
            Component.FoodCostCalculationIssue.PRICELESS -> "$moneyEmoji " + resources.getString(R.string.food_cost_issue_priceless, component.getComponentName())
            null -> null
        }
        return issueMessage
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recipeComponent = instances[position]
        // Sub-recipes get a prefix before their name so they stand apart from plain ingredients in
        // the list.
        val nameToDisplay = if (recipeComponent is SubRecipe) {
            val recipeEmoji = "\uD83C\uDF72"
            val recipeName = recipeComponent.getComponentName()
            "$recipeEmoji $recipeName"
        } else {
            recipeComponent.getComponentName()
        }
        holder.nameView.text = nameToDisplay

        val unit = recipeComponent.displayUnit
        // A null unit clears the unit text, so a recycled row does not keep the previous row's
        // unit.
        holder.displayUnitView.text = unit?.name

        val amount = recipeComponent.displayAmount
        // Uses the device locale's default number format, so 1.5 may appear as "1.5" or "1,5".
        holder.displayAmountView.text = NumberFormat.getNumberInstance().format(amount)

        // The adjusted amount is shown only for amounts adjusted for the edible portion, rounded
        // to at most two fraction digits (2.3456 shows as 2.35) and wrapped in
        // adjusted_display_amount_wrapper. Otherwise the text is set to empty so a reused holder
        // drops the old value.
        val adjustedAmountText = if (recipeComponent.amountAdjustedForEdiblePortion()) {
            val nf = NumberFormat.getNumberInstance()
            nf.maximumFractionDigits = 2
            val adjustedDisplayAmount = recipeComponent.adjustedDisplayAmount()
            val adjustedDisplayAmountFormatted = nf.format(adjustedDisplayAmount)
            holder.itemView.context.resources.getString(R.string.adjusted_display_amount_wrapper, adjustedDisplayAmountFormatted)
        } else {
            ""
        }
        holder.adjustedDisplayAmountView.text = adjustedAmountText

        // Visibility is set in both branches because holders are recycled; a holder that last
        // showed an issue would otherwise keep its button when bound to a row that has a cost.
        val foodCost = recipeComponent.foodCost()
        val costText = if (foodCost != null) {
            holder.resolveIssueButton.visibility = View.GONE
            // Formats the cost in the currency of the device locale.
            NumberFormat.getCurrencyInstance().format(foodCost)
        } else {
            holder.resolveIssueButton.visibility = View.VISIBLE
            foodCostIssue(recipeComponent, holder.itemView.resources)
        }
        holder.costView.text = costText
    }

    override fun getItemCount() = instances.size
}
