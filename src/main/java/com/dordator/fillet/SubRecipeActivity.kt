/*
 * Drives a screen that creates or edits a SubRecipe, which links a source recipe into a recipe
 * with a unit and an amount. onCreate resolves the recipe, source recipe and existing SubRecipe
 * from intent extras through the shared instances maps and fills the views. onActivityResult feeds
 * chosen recipe or unit ids back into the fields subRecipe, sourceRecipe and unit, which are read
 * again at save time. Back or home either inserts a new SubRecipe or updates the existing one,
 * caches it in SubRecipe.instances and finishes with RESULT_OK.
 */
package com.dordator.fillet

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

class SubRecipeActivity : AppCompatActivity() {
    var subRecipe: SubRecipe? = null
    var recipe: Recipe? = null
    var sourceRecipe: Recipe? = null
    var unit: Unit? = null

    /**
     * Unknown ids leave the current unit unchanged, because a null lookup skips updateUnit.
     */
    private fun updateUnitID(id: String) {
        val u = Unit.getUnit(id)

        if (u != null)
            updateUnit(u)
    }

    /**
     * If the recipe is unset or the id is not in Recipe.instances, nothing changes. A source
     * rejected by allowedAsSubRecipeOf keeps the previous selection and shows a dialog.
     */
    private fun updateSourceRecipe(id: String) {
        val r = recipe ?: return
        val sr = Recipe.instances.get(id) ?: return

        if (!sr.allowedAsSubRecipeOf(r)) {
            showRecipeCannotContainItself()
            return
        }

        sourceRecipe = sr
        findViewById<TextView>(R.id.source_recipe_name).text = sr.name

        subRecipe?.sourceRecipe = sr
        subRecipe?.displayUnit = sr.displayUnit

        // Picking a source replaces the shown unit and amount with its display values, but only
        // when those values are non-null.
        sr.displayUnit?.let { updateUnit(it) }
        sr.displayAmount?.let { findViewById<EditText>(R.id.amount).setAmount(it) }
    }

    private fun updateUnit(u: Unit) {
        unit = u
        findViewById<TextView>(R.id.unit).text = u.name

        // An existing SubRecipe is changed in memory at once, before any database update.
        subRecipe?.let {
            it.displayUnit = u
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result code of PICK_RECIPE_REQUEST carries a chosen recipe, a canceled result carries
        // a unit
        when (resultCode) {
            PICK_RECIPE_REQUEST -> data?.getStringExtra("RECIPE_ID")?.let { updateSourceRecipe(it) }
            RESULT_CANCELED -> data?.getStringExtra("UNIT_ID")?.let { updateUnitID(it) }
        }
    }

    private fun showRecipeCannotContainItself() {
        AlertDialog.Builder(this)
                .setMessage(R.string.dialog_recipe_cannot_contain_itself_message)
                .setCancelable(true)
                .show()
    }

    private fun createSubRecipe() {
        // Zero or negative input counts as missing. For example, "0" sets a to null, so the
        // discard dialog appears instead of an insert.
        var a = amountFromInput
        if (a != null && !a.isGreaterThanZero())
            a = null

        val sr = sourceRecipe;
        val r = recipe;
        val u = unit;

        if (sr == null || r == null || u == null || a == null) {
            showDiscardChangesDialog()
            return
        }

        val db = getFilletDatabase()
        val newSubRecipe = SubRecipe(sr.id, r.id, u.id, a)
        val inserted = newSubRecipe.insert(db)
        db.close()
        // If the insert fails, the activity stays open and shows no message.
        if (inserted) {
            SubRecipe.instances.put(newSubRecipe.id, newSubRecipe)
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        // Without an existing SubRecipe, back goes down the create path. With one, it goes down
        // the update path.
        val sr = subRecipe
        if (sr == null) {
            createSubRecipe()
            return
        }

        // Blank or non-positive input keeps the stored amount.
        setAmountFromInput(sr)
        val db = getFilletDatabase()
        val updated = sr.update(db)
        db.close()
        // If the update fails, back does nothing and the screen stays open.
        if (updated) {
            SubRecipe.instances.put(sr.id, sr)
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun setAmountFromInput(subRecipe: SubRecipe) {
        amountFromInput?.let { if (it.isGreaterThanZero()) subRecipe.displayAmount = it }
    }

    private val amountFromInput: BigDecimal?
        get() = findViewById<EditText>(R.id.amount).amount()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The settings item acts as delete. With an existing SubRecipe it asks for
            // confirmation; the inline let's return true leaves this method.
            R.id.action_settings -> subRecipe?.let {
                AlertDialog.Builder(this)
                        .setTitle(R.string.delete_recipe_ingredient_dialog_title)
                        .setMessage(R.string.delete_recipe_ingredient_dialog_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val db = getFilletDatabase()
                            val deleted = it.delete(db, true, true, true)
                            db.close()
                            if (deleted) {
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                        .setCancelable(true)
                        .show()
                return true
            } ?: let {
                setResult(RESULT_OK)
                finish()
            }
            // Home follows the same save logic as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDiscardChangesDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.discard_changes_dialog_title)
                .setMessage(R.string.discard_changes_dialog_message)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setPositiveButton(R.string.discard) { _, _ ->
                    setResult(RESULT_OK)
                    finish()
                }
                .setCancelable(true)
                .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_delete, menu)
        return true
    }

    private fun presentRecipeSelect() {
        val intent = Intent(this, RecipeListActivity::class.java)
        startActivityForResult(intent, PICK_RECIPE_REQUEST)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sub_recipe)

        // Ids missing from the caches leave these fields null, which later blocks creating a
        // SubRecipe.
        recipe = intent.getStringExtra("RECIPE_ID")?.let { Recipe.instances.get(it) }
        sourceRecipe = intent.getStringExtra("SOURCE_RECIPE_ID")?.let { Recipe.instances.get(it) }

        supportActionBar?.subtitle = recipe?.name

        subRecipe = intent.getStringExtra("SUB_RECIPE_ID")?.let { SubRecipe.instances.get(it) }
        // The unit prefers the SubRecipe's own display unit and falls back to the source recipe's.
        unit = subRecipe?.displayUnit ?: sourceRecipe?.displayUnit

        findViewById<TextView>(R.id.source_recipe_name).text = sourceRecipe?.name
        findViewById<TextView>(R.id.recipe_name).text = recipe?.name

        unit?.let {
            updateUnit(it)
        }

        findViewById<Button>(R.id.set_source_recipe).setOnClickListener { _ ->
            presentRecipeSelect()
        }

        // This button does nothing until a source recipe is set.
        findViewById<Button>(R.id.button_set_unit).setOnClickListener { _ ->
            sourceRecipe?.let { presentUnitSelect(it) }
        }

        // Only an existing SubRecipe pre-fills the amount field.
        subRecipe?.displayAmount?.let { findViewById<EditText>(R.id.amount).setAmount(it) }
    }
}
