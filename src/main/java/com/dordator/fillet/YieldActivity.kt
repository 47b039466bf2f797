/*
 * Edits a recipe's yield amount and display unit. The recipe is taken from the "RECIPE_ID" extra,
 * or a new one is created and inserted with its own RecipeUnit. The unit picker started by
 * presentUnitSelect returns through onActivityResult. Pressing back writes the entered yield to
 * the database before closing, unless access is read-only.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class YieldActivity : AppCompatActivity() {

    lateinit var recipe: Recipe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yield)



        // This local is assigned in either branch and then copied into the field.
        val recipe: Recipe

        val preexistingRecipeId = intent.getStringExtra("RECIPE_ID")
        if (preexistingRecipeId != null) {
            recipe = Recipe.instances.getValue(preexistingRecipeId)
        }
        else {
            val db = getFilletDatabase()

            recipe = Recipe(this)

            val recipeUnit = RecipeUnit(recipe.id, this)
            recipe.displayUnit = recipeUnit

            var changesSucceeded = false
            // The unit is inserted only if the recipe insert succeeds. Only when both succeed are
            // they added to the instance maps. The recipe is still shown if an insert fails.
            if (recipe.insert(db))
                if (recipeUnit.insert(db))
                    changesSucceeded = true

            db.close()

            if (changesSucceeded) {
                Recipe.instances.put(recipe.id, recipe)
                RecipeUnit.instances.put(recipeUnit.id, recipeUnit)
            }
        }

        this.recipe = recipe



        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.title_activity_recipe_detail)
        actionBar?.subtitle = recipe.name



        val yieldValue = findViewById<EditText>(R.id.yieldValue)
        // The field stays empty when the recipe has no display amount.
        recipe.displayAmount?.let { yieldValue.setAmount(it) }

        findViewById<Button>(R.id.setMeasuredUnit).setOnClickListener { presentUnitSelect(this.recipe) }

        updateUnitLabel()


    }

    override fun onBackPressed() {
        if (organizationAccessIsReadOnly(this)) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        else {
            // An unparseable, zero or negative entry is stored as no amount.
            recipe.displayAmount = findViewById<EditText>(R.id.yieldValue).amount()?.takeIf { it.isGreaterThanZero() }


            val database = getFilletDatabase()
            val changesSucceeded = recipe.update(database)
            database.close()

            // If the update fails, the activity stays open and sets no result.
            if (changesSucceeded) {
                recipe.addToMemory()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only PICK_UNIT_REQUEST is handled; no data, no UNIT_ID or an unknown unit leaves the
        // display unit as it is.
        if (requestCode == PICK_UNIT_REQUEST) {
            if (data != null) {
                val newUnitId = data.getStringExtra("UNIT_ID")
                if (newUnitId != null) {
                    val newUnit = Unit.getUnit(newUnitId)
                    if (newUnit != null) {
                        // The unit is swapped while the displayed amount is kept, as the method's
                        // name says.
                        recipe.setDisplayUnitPreservingDisplayAmount(newUnit)
                        updateUnitLabel()
                    }
                }
            }
        }
    }

    private fun updateUnitLabel () {
        // The label falls back to the "no unit" string when no display unit is set.
        findViewById<TextView>(R.id.unitName).text = recipe.displayUnit?.name ?: getString(R.string.no_unit)
    }
}
