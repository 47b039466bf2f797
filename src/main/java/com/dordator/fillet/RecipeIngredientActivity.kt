/*
 * Screen for creating or editing one ingredient line of a recipe. The ingredient, recipe and
 * existing line are looked up by id from the intent extras in the classes' static instances maps.
 * The pickers for ingredient and unit return their choices through onActivityResult, which updates
 * the fields and labels. Changes are saved only when leaving: onBackPressed updates an existing
 * line or creates a new one, then finishes with RESULT_OK. In read-only organization access the
 * controls are disabled and leaving saves nothing.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal

class RecipeIngredientActivity : AppCompatActivity() {

    /**
     * These fields stay null when their intent extra is absent or the id is not in the matching
     * instances map; later methods test them with safe calls rather than failing.
     */
    var recipe: Recipe? = null
    var ingredient: Ingredient? = null
    var recipeIngredient: RecipeIngredient? = null
    /**
     * The unit to save for the line, replaced only through updateUnit, which also keeps the label
     * and any existing line in step.
     */
    var unit: Unit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_ingredient)

        // A missing extra and an id unknown to the map both give null here.
        val ingredientID = intent.getStringExtra("INGREDIENT_ID")
        ingredient = if (ingredientID != null) {
            Ingredient.instances[ingredientID]
        } else {
            null
        }

        val recipeID = intent.getStringExtra("RECIPE_ID")
        recipe = if (recipeID != null) {
            Recipe.instances[recipeID]
        } else {
            null
        }

        val subtitle = recipe?.name
        supportActionBar?.setSubtitle(subtitle)

        val recipeIngredientID = intent.getStringExtra("RECIPE_INGREDIENT_ID")
        recipeIngredient = if (recipeIngredientID != null) {
            RecipeIngredient.instances[recipeIngredientID]
        } else {
            null
        }

        // When creating a new line there is no recipeIngredient, so the unit starts as
        // StandardUnit.displayUnitOfMass.
        unit = recipeIngredient?.displayUnit ?: StandardUnit.displayUnitOfMass

        val ingredientNameTextView = findViewById<TextView>(R.id.ingredient_name)
        ingredientNameTextView.text = ingredient?.name

        val recipeNameTextView = findViewById<TextView>(R.id.recipe_name)
        recipeNameTextView.text = recipe?.name

        val unitTextView = findViewById<TextView>(R.id.unit)
        unitTextView.text = unit?.name

        val setIngredientButton = findViewById<Button>(R.id.set_ingredient)
        // The read-only check is repeated for each control. Disabled buttons never get a click
        // listener, so no picker can be opened.
        if (organizationAccessIsReadOnly(this)) {
            setIngredientButton.isEnabled = false
        } else {
            setIngredientButton.setOnClickListener {
                presentIngredientSelect()
            }
        }

        val setUnitButton = findViewById<Button>(R.id.unit_button)
        if (organizationAccessIsReadOnly(this)) {
            setUnitButton.isEnabled = false
        } else {
            setUnitButton.setOnClickListener {
                presentUnitSelect()
            }
        }

        val amountEditText = findViewById<EditText>(R.id.amount)

        if (organizationAccessIsReadOnly(this)) {
            amountEditText.isEnabled = false
        }
        // The amount field is filled only when an existing line is being edited; a new line starts
        // with it empty.
        recipeIngredient?.displayAmount?.let {
            amountEditText.setAmount(it)
        }
    }

    /**
     * Choosing discard finishes with RESULT_OK without saving anything; cancel keeps the user on
     * this screen.
     */
    private fun showDiscardChangesDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.discard_changes_dialog_title)
            .setMessage(R.string.discard_changes_dialog_message)
            .setNegativeButton(R.string.cancel) { dialog, which ->
                dialog.cancel()
            }.setPositiveButton(R.string.discard) { dialog, which ->
                setResult(Activity.RESULT_OK)
                finish()
            }.setCancelable(true)
            .show()
    }

    private fun createRecipeIngredient() {
        // Only a positive amount counts. Zero, a negative value or input that amount() returns as
        // null all leave amount null.
        val amount = getAmountFromInput()?.takeIf { it.isGreaterThanZero() }
        // The line is built only if ingredient, recipe, unit and amount are all non-null. If any
        // one is missing, for example no ingredient chosen, the discard dialog is shown instead.
        val recipeIngredient = ingredient?.let { ingredient ->
            recipe?.let { recipe ->
                unit?.let { unit ->
                    amount?.let { amount ->
                        RecipeIngredient(
                            ingredient = ingredient.id,
                            recipe = recipe.id,
                            displayUnit = unit.id,
                            amount = amount,
                            isDisplayAmount = true
                        )
                    }
                }
            }
        }
        if (recipeIngredient != null) {
            val filletDB = this.getFilletDatabase()
            // The database is opened for this one write and closed right after, both here and in
            // the update and delete paths.
            val success = recipeIngredient.insert(filletDB)
            filletDB.close()
            if (success) {
                // Adding the new line to the shared instances map makes it visible to lookups by
                // id, like the one in onCreate.
                RecipeIngredient.instances.put(recipeIngredient.id, recipeIngredient)
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            showDiscardChangesDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_recipe_ingredient, menu)
        if (organizationAccessIsReadOnly(this)) {
            // The item is picked by its position in the inflated menu, so reordering
            // menu_recipe_ingredient changes which item is disabled.
            menu?.getItem(1)?.isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_delete) {
            // Delete asks for confirmation only when an existing line is edited. For a new line
            // there is nothing stored, so the screen just closes.
            if (recipeIngredient != null) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete_recipe_ingredient_dialog_title)
                    .setMessage(R.string.delete_recipe_ingredient_dialog_message)
                    .setPositiveButton(R.string.delete) { dialog, id ->
                        val filletDB = this.getFilletDatabase()
                        // The field is a var read again inside the click lambda, hence the
                        // non-null assertion after the check above. The flags ask delete to
                        // cascade, record trash and drop the line from memory.
                        val success = recipeIngredient!!.delete(
                            filletDB,
                            cascade = true,
                            insertTrash = true,
                            removeFromMemory = true
                        )
                        filletDB.close()
                        if (success) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, id ->
                        dialog.cancel()
                    }
                    .setCancelable(true)
                    .show()
                // Returning here marks the event handled; other branches fall through to the
                // superclass call below.
                return true
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else if (item.itemId == R.id.action_set_preferred_price) {
            // Setting a preferred price needs a stored line, so on a new line this item does
            // nothing.
            recipeIngredient?.let { recipeIngredient ->
                val intent = Intent(this, PreferredPriceActivity::class.java)
                intent.putExtra("RECIPE_INGREDIENT_ID", recipeIngredient.id)
                // This request code has no matching branch in onActivityResult.
                startActivityForResult(intent, PICK_PREFERRED_PRICE_REQUEST)
            }
        } else if (item.itemId == android.R.id.home) {
            // Routing the home button through onBackPressed makes it save in the same way as the
            // back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing or non-positive amount leaves displayAmount unchanged rather than clearing it.
     */
    private fun setAmountFromInput(recipeIngredient: RecipeIngredient) {
        val amount = getAmountFromInput()?.takeIf {
            it.isGreaterThanZero()
        }
        amount?.let {
            recipeIngredient.displayAmount = it
        }
    }

    private fun getAmountFromInput(): BigDecimal? {
        val amountEditText = findViewById<EditText>(R.id.amount)
        return amountEditText.amount()
    }

    override fun onBackPressed() {
        // With read-only access the screen closes without writing anything.
        if (organizationAccessIsReadOnly(this)) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Editing updates the existing line. Creating goes through createRecipeIngredient. If
            // the update fails the screen stays open.
            recipeIngredient?.let { recipeIngredient ->
                setAmountFromInput(recipeIngredient)
                val filletDB = this.getFilletDatabase()
                val success = recipeIngredient.update(filletDB)
                filletDB.close()
                if (success) {
                    RecipeIngredient.instances.put(recipeIngredient.id, recipeIngredient)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } ?: run {
                createRecipeIngredient()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This branches on the result code, not the request code: RESULT_CANCELED carries a chosen
        // UNIT_ID and PICK_INGREDIENT_REQUEST an INGREDIENT_ID. A result without the matching extra
        // changes nothing.
        when (resultCode) {
            Activity.RESULT_CANCELED -> {
                data?.let {
                    val unitID = it.getStringExtra("UNIT_ID")
                    if (unitID != null) {
                        updateUnitID(unitID)
                    }
                }
            }
            PICK_INGREDIENT_REQUEST -> {
                data?.let {
                    val ingredientID = it.getStringExtra("INGREDIENT_ID")
                    if (ingredientID != null) {
                        updateIngredient(ingredientID)
                    }
                }
            }
        }
    }

    /**
     * An id missing from Ingredient.instances is ignored. Picking an ingredient with a suggested
     * unit replaces the current unit, including one the user chose earlier.
     */
    private fun updateIngredient(ingredientID: String) {
        val ingredient = Ingredient.instances[ingredientID]
        if (ingredient != null) {
            this.ingredient = ingredient
            val ingredientNameTextView = findViewById<TextView>(R.id.ingredient_name)
            ingredientNameTextView.text = ingredient.name
            ingredient.getSuggestedUnit()?.let {
                updateUnit(it)
            }
            // This changes the line only in memory; it reaches the database when onBackPressed
            // calls update.
            recipeIngredient?.ingredient = ingredient
        }
    }

    private fun updateUnitID(unitID: String) {
        // An id that Unit.getUnit does not resolve leaves the unit unchanged.
        val unit = Unit.getUnit(unitID)
        if (unit != null) {
            updateUnit(unit)
        }
    }

    private fun updateUnit(unit: Unit) {
        this.unit = unit
        val unitNameTextView = findViewById<TextView>(R.id.unit)
        unitNameTextView.text = unit.name
        recipeIngredient?.displayUnit = unit
    }

    private fun presentIngredientSelect() {
        val intent = Intent(this, IngredientListActivity::class.java)
        startActivityForResult(intent, PICK_INGREDIENT_REQUEST)
    }

    private fun presentUnitSelect() {
        val currentIngredient = ingredient
        val intent = Intent(this, UnitSelectActivity::class.java)
        // With no ingredient chosen yet, the extra is put with a null value.
        intent.putExtra("INGREDIENT_ID", currentIngredient?.id)
        startActivityForResult(intent, PICK_UNIT_REQUEST)
    }
}
