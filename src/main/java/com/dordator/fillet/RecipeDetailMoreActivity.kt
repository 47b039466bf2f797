/*
 * Shows one recipe's yield and opens the yield and recipe-unit editors for it, passing the recipe
 * id along as RECIPE_ID. The recipe is looked up in Recipe.instances by that extra, and the yield
 * text is refreshed when the yield editor returns.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

class RecipeDetailMoreActivity : AppCompatActivity() {

    lateinit var recipe: Recipe

    // MARK: AppCompatActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_detail_more)

        val recipeID = this.intent.getStringExtra("RECIPE_ID")
        // getValue throws if no recipe with this id is in memory, so the recipe must be loaded
        // before this screen starts.
        recipe = Recipe.instances.getValue(recipeID)
        with (supportActionBar) {
            this?.title = getString(R.string.title_activity_recipe_detail)
            this?.subtitle = recipe.name
        }

        findViewById<Button>(R.id.editRecipeUnits).setOnClickListener { showEditRecipeUnitsActivity() }
        findViewById<Button>(R.id.setYieldButton).setOnClickListener { showYieldActivity() }


        updateValueTextViews()
    }

    private fun updateValueTextViews() {
        // Shows the not_available string when the recipe has no display amount or unit.
        findViewById<TextView>(R.id.yieldValue).text = recipe.formattedYield(resources)?:getString(R.string.not_available)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Finishes directly; the home arrow reaches here through onOptionsItemSelected.
     */
    override fun onBackPressed() {
        this.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // returning from the yield screen
            EDIT_YIELD_REQUEST -> {
                // Refreshes on any result code, including cancel; returning from the units editor
                // does not refresh.
                updateValueTextViews()
            }

        }
    }

    // MARK: actions
    private fun showYieldActivity() {
        val intent = Intent(this, YieldActivity::class.java)
        intent.putExtra("RECIPE_ID", recipe.id)
        startActivityForResult(intent, EDIT_YIELD_REQUEST)
    }

    private fun showEditRecipeUnitsActivity() {
        val intent = Intent(this, RecipeUnitsActivity::class.java)
        intent.putExtra("RECIPE_ID", recipe.id)
        startActivityForResult(intent, EDIT_RECIPE_UNITS_REQUEST)
    }


}
