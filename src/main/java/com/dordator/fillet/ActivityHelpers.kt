/*
 * Starts the editing screens for density, units, prices, recipes, yield and sync. Each one starts
 * for a result under its own request code and gets its IDs as intent extras. The dialogs here lead
 * to those screens. showFoodCostIssueDialog picks its message and buttons from the component's
 * conversion issue and from whether an ingredient or a recipe is given.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog

fun Activity.showDensityActivity(ingredient: Ingredient) {
    val intent = Intent(this, DensityActivity::class.java)
    // The result comes back to the caller's onActivityResult under EDIT_DENSITY_REQUEST.
    intent.putExtra("INGREDIENT_ID", ingredient.id)
    startActivityForResult(intent, EDIT_DENSITY_REQUEST)
}

fun Activity.editIngredientUnit(ingredientID: String, unitID: String) {
    val intent = Intent(this, UnitEditActivity::class.java)
    intent.putExtra("INGREDIENT_ID", ingredientID)
    intent.putExtra("UNIT_ID", unitID)
    startActivityForResult(intent, EDIT_UNIT_REQUEST)
}

fun Activity.editRecipeUnit(unitID: String) {
    val intent = Intent(this, UnitEditActivity::class.java)
    // Unlike editIngredientUnit, no INGREDIENT_ID extra is set, so UnitEditActivity gets the unit
    // ID alone.
    intent.putExtra("UNIT_ID", unitID)
    startActivityForResult(intent, EDIT_UNIT_REQUEST)
}

fun Activity.presentUnitSelect(ingredient: Ingredient) {
    val intent = Intent(this, UnitSelectActivity::class.java)
    intent.putExtra("INGREDIENT_ID", ingredient.id)
    startActivityForResult(intent, PICK_UNIT_REQUEST)
}

fun Activity.presentUnitSelect(recipe: Recipe) {
    val intent = Intent(this, UnitSelectActivity::class.java)
    intent.putExtra("RECIPE_ID", recipe.id)
    startActivityForResult(intent, PICK_UNIT_REQUEST)
}

fun Activity.createPrice(ingredientID: String, vendorID: String, unitID: String) {
    val intent = Intent(this, PriceActivity::class.java)
    intent.putExtra("INGREDIENT_ID", ingredientID)
    intent.putExtra("VENDOR_ID", vendorID)
    intent.putExtra("UNIT_ID", unitID)
    // Both lock flags are set because the caller fixes the ingredient and the vendor. The
    // priceless branch below locks only the ingredient.
    intent.putExtra("lock_ingredient", true)
    intent.putExtra("lock_vendor", true)
    startActivityForResult(intent, EDIT_PRICE_REQUEST)
}

fun Activity.showSyncLocalChangesToServerDialog() {
    AlertDialog.Builder(this)
            .setTitle(R.string.sync_local_changes_title)
            .setMessage(R.string.sync_local_changes_message)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.sync_button) {_, _ ->
                val intent = Intent(this, AccountActivity::class.java)
                // For this action, AccountActivity syncs at once and returns RESULT_OK only after
                // a successful sync.
                intent.action = ACTION_SYNC
                startActivityForResult(intent, SYNC_REQUEST)
            }.setCancelable(true).show()
}

/**
 * The dialog that explains why a component can't be costed and leads to its fix: for an ingredient, a
 * price or its density, or a price in the component's unit from the vendor given (or the first that
 * prices it); for a recipe, the recipe itself or its yield.
 */
fun Activity.showFoodCostIssueDialog(component: Component, ingredient: Ingredient?, vendor: Vendor?, recipe: Recipe?) {
    val name = component.getComponentName()
    val builder = AlertDialog.Builder(this)
        .setTitle(R.string.resolve_issue)
        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
        .setCancelable(true)
    // With no conversion issue, the dialog is never shown.
    val issue = component.conversionIssue() ?: return
    // If both are given, the ingredient branch wins and recipe is ignored. If neither is given,
    // the function returns without showing anything.
    if (ingredient != null) {
        if (issue == Component.FoodCostCalculationIssue.PRICELESS) {
            builder.setMessage(getString(R.string.food_cost_issue_priceless_explanation, name))
                .setPositiveButton(R.string.add_price) { _, _ ->
                    val intent = Intent(this, PriceActivity::class.java)
                    intent.putExtra("INGREDIENT_ID", ingredient.id)
                    // The new price is proposed in the unit the component is shown in.
                    intent.putExtra("UNIT_ID", component.displayUnitID)
                    intent.putExtra("lock_ingredient", true)
                    startActivityForResult(intent, EDIT_PRICE_REQUEST)
                }
        } else {
            // Every issue other than PRICELESS is treated as a unit conversion gap. Setting the
            // density can close it, and so can a price in the shown unit.
            builder.setMessage(getString(R.string.food_cost_issue_unconvertible_explanation, name))
                .setPositiveButton(R.string.set_density) { _, _ -> showDensityActivity(ingredient) }
            val unit = component.displayUnit
            // The given vendor comes first; otherwise the vendor of the ingredient's first price
            // is used. With no vendor or no display unit, the neutral button is left out.
            val priceVendor = vendor ?: ingredient.prices.firstOrNull()?.vendor
            if (unit != null && priceVendor != null) {
                builder.setNeutralButton(getString(R.string.add_price_in_unit, unit.name)) { _, _ ->
                    createPrice(ingredient.id, priceVendor.id, unit.id)
                }
            }
        }
    } else if (recipe != null) {
        if (issue == Component.FoodCostCalculationIssue.GENERIC) {
            builder.setMessage(getString(R.string.food_cost_issue_generic_explanation, name))
                .setPositiveButton(R.string.open_recipe) { _, _ ->
                    val intent = Intent(this, RecipeDetailActivity::class.java)
                    intent.putExtra("RECIPE_ID", recipe.id)
                    startActivityForResult(intent, EDIT_RECIPE_REQUEST)
                }
        } else {
            // Every recipe issue except GENERIC leads to setting the recipe's yield.
            builder.setMessage(getString(R.string.food_cost_issue_unconvertible_sub_recipe_explanation, name))
                .setPositiveButton(R.string.set_yield) { _, _ ->
                    val intent = Intent(this, YieldActivity::class.java)
                    intent.putExtra("RECIPE_ID", recipe.id)
                    startActivityForResult(intent, EDIT_YIELD_REQUEST)
                }
        }
    } else return
    builder.show()
}
