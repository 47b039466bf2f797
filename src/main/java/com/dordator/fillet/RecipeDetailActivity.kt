/*
 * Shows one recipe from Recipe.instances. onCreate lists its components sorted, wires the two add
 * buttons unless access is read-only, and shows the recipe's cost. Components are added in
 * RecipeIngredientActivity or SubRecipeActivity and further details are edited in
 * RecipeDetailMoreActivity, each started for a result. Whatever comes back, onActivityResult
 * reloads the sorted components and the cost from the shared recipe object. Renaming and deleting
 * happen here through dialogs, and only a successful delete sets a result.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat

/**
 * One recipe: its cost and its components (ingredient lines and sub-recipes) with their costs.
 * Components are added and edited in their own screens; the menu renames, deletes, or opens the
 * yield and units. Started with RECIPE_ID.
 */
class RecipeDetailActivity : AppCompatActivity() {
    lateinit var recipe: Recipe
    lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecipeIngredientAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_detail)
        // getValue throws if RECIPE_ID is absent or the recipe is not loaded in Recipe.instances.
        recipe = Recipe.instances.getValue(intent.getStringExtra("RECIPE_ID"))
        supportActionBar?.apply {
            title = getString(R.string.title_activity_recipe_detail)
            subtitle = recipe.name
        }

        // The adapter holds a sorted snapshot of the components, replaced through update whenever
        // a started screen returns.
        viewAdapter = RecipeIngredientAdapter(recipe.getComponents().sorted(), this)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@RecipeDetailActivity)
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        val newIngredientButton = findViewById<Button>(R.id.newRecipeIngredientButton)
        val newSubRecipeButton = findViewById<Button>(R.id.newSubRecipeButton)
        // With read-only access the add buttons stay visible but are disabled.
        if (organizationAccessIsReadOnly(this)) {
            newIngredientButton.isEnabled = false
            newSubRecipeButton.isEnabled = false
        } else {
            newIngredientButton.setOnClickListener {
                val intent = Intent(this, RecipeIngredientActivity::class.java)
                intent.putExtra("RECIPE_ID", recipe.id)
                startActivityForResult(intent, EDIT_RECIPE_INGREDIENT_REQUEST)
            }
            newSubRecipeButton.setOnClickListener {
                // allowedSubRecipes is checked at click time. When it returns false, a dismissible
                // dialog explains the limit and no screen starts.
                if (allowedSubRecipes()) {
                    val intent = Intent(this, SubRecipeActivity::class.java)
                    intent.putExtra("RECIPE_ID", recipe.id)
                    startActivityForResult(intent, EDIT_SUB_RECIPE_REQUEST)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.sub_recipe_limit_dialog_title)
                        .setMessage(R.string.sub_recipe_limit_dialog_message)
                        .setPositiveButton(R.string.dismiss) { dialog, _ -> dialog.cancel() }
                        .setCancelable(true)
                        .show()
                }
            }
        }
        updateFoodCost()
    }

    private fun updateFoodCost() {
        // When cost() gives null, the generic food-cost issue text is shown. Otherwise the amount,
        // formatted in the locale's currency, fills the cost string.
        findViewById<TextView>(R.id.foodCost).text = recipe.cost()?.let {
            getString(R.string.cost, NumberFormat.getCurrencyInstance().format(it))
        } ?: getString(R.string.food_cost_issue_generic)
    }

    /**
     * Neither requestCode nor resultCode is checked, so even a cancelled screen triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning screen may have changed a component, a price, a unit or the yield.
        viewAdapter.update(recipe.getComponents().sorted())
        updateFoodCost()
    }

    /**
     * Explains why a component has no cost and offers the screen that fixes it.
     */
    fun showResolveIssueDialog(component: RecipeComponent) = showFoodCostIssueDialog(component,
        (component as? RecipeIngredient)?.ingredient, (component as? RecipeIngredient)?.preferredVendorIngredient?.vendor,
        (component as? SubRecipe)?.sourceRecipe)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recipe_detail, menu)
        // Items are disabled by index, so reordering menu_recipe_detail changes which actions
        // read-only access blocks.
        if (organizationAccessIsReadOnly(this)) {
            // Item 0 is delete and item 2 rename, in the order of menu_recipe_detail.
            menu.getItem(0).isEnabled = false
            menu.getItem(2).isEnabled = false
        }
        return true
    }

    /**
     * Up goes through onBackPressed, which here only finishes, so both ways close the screen in
     * the same way.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.action_delete -> {
            AlertDialog.Builder(this)
                .setTitle(R.string.delete_recipe_dialog_title)
                .setMessage(R.string.delete_recipe_dialog_message)
                .setPositiveButton(R.string.delete) { _, _ ->
                    val db = getFilletDatabase()
                    // delete is called with three true flags. The database is closed before the
                    // result is checked, whatever delete returns.
                    val deleted = recipe.delete(db, true, true, true)
                    db.close()
                    // Only a successful delete closes the screen, with RESULT_OK.
                    if (deleted) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setCancelable(true)
                .show()
            true
        }
        R.id.action_details -> {
            // The yield and units are edited in another screen, and its return triggers the same
            // reload as a component screen's.
            val intent = Intent(this, RecipeDetailMoreActivity::class.java)
            intent.putExtra("RECIPE_ID", recipe.id)
            startActivityForResult(intent, EDIT_RECIPE_DETAILS_REQUEST)
            true
        }
        R.id.action_rename -> {
            showRenameDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Unlike the menu item's rename dialog, this field gets no input type, and renaming sets no
     * result; only the rename call and the subtitle change anything.
     */
    private fun showRenameDialog() {
        val editName = EditText(this).apply {
            setSingleLine()
            hint = resources.getString(R.string.name)
        }
        // The LinearLayout is the dialog's view. editName is read when Rename is pressed and
        // ignored when text() gives null.
        val layout = LinearLayout(this).apply { addView(editName) }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_dialog_title)
            .setMessage(R.string.rename_dialog_message)
            .setView(layout)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.rename) { _, _ ->
                editName.text()?.let { name ->
                    recipe.renameAndUpdateInDatabase(name, this)
                    supportActionBar?.subtitle = name
                }
            }
            .setCancelable(true)
            .show()
    }

    // Closes the screen; the list reloads whatever the result.
    override fun onBackPressed() {
        // super is not called. finish alone closes the screen and sets no result.
        finish()
    }
}
