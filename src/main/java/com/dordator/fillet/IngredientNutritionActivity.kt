package com.dordator.fillet

import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity

import java.math.BigDecimal

/**
 * Edits one ingredient's nutrition values. They are stored per 100 units of sample and shown
 * scaled to the ingredient's own sample size.
 */
class IngredientNutritionActivity : AppCompatActivity() {

    /**
     * Set in onCreate from Ingredient.instances. Reading it before then throws.
     */
    lateinit var ingredient: Ingredient

    /**
     * Populates the nutrition fields from the ingredient, scaled to its sample size. Expects
     * that [ingredient] has already been populated.
     */
    private fun populateNutritionFields() {
        // Set the sample size from the ingredient's data, default to 100. Don't forget to
        // scale the other nutrition values accordingly.
        val standardSampleSize = BigDecimal(100.0)
        // With no stored sample size, the fields show the stored per-100 values unscaled.
        var sampleSize = ingredient.nutritionSampleSize
        if (sampleSize == null) sampleSize = standardSampleSize

        val sampleSizeAmount = findViewById<EditText>(R.id.sampleSizeAmount)
        sampleSizeAmount.setAmount(sampleSize)

        // Set the energy amount
        val energyAmount = findViewById<EditText>(R.id.energyAmount)
        // A null stored value leaves the field as the layout set it. So does a null result from
        // divide or multiply.
        var energyPer100 = ingredient.energy
        if (energyPer100 != null) {
            // Example: 250 stored for 100 with a sample size of 40 gives 250 / 100 = 2.5, then 2.5
            // × 40 = 100 shown. The other nutrients below scale the same way.
            energyPer100 = safeDivide(energyPer100, standardSampleSize)
            if (energyPer100 != null) {
                val energyPerSampleSize = safeMultiply(energyPer100, sampleSize)
                if (energyPerSampleSize != null) energyAmount.setAmount(energyPerSampleSize)
            }
        }

        // Set the protein amount
        val proteinAmount = findViewById<EditText>(R.id.proteinAmount)
        var proteinPer100 = ingredient.protein
        if (proteinPer100 != null) {
            proteinPer100 = safeDivide(proteinPer100, standardSampleSize)
            if (proteinPer100 != null) {
                val proteinPerSampleSize = safeMultiply(proteinPer100, sampleSize)
                if (proteinPerSampleSize != null) proteinAmount.setAmount(proteinPerSampleSize)
            }
        }

        // Set the fat amount
        val fatAmount = findViewById<EditText>(R.id.fatAmount)
        var fatPer100 = ingredient.fat
        if (fatPer100 != null) {
            fatPer100 = safeDivide(fatPer100, standardSampleSize)
            if (fatPer100 != null) {
                val fatPerSampleSize = safeMultiply(fatPer100, sampleSize)
                if (fatPerSampleSize != null) fatAmount.setAmount(fatPerSampleSize)
            }
        }

        // Set the carbohydrates amount
        val carbohydratesAmount = findViewById<EditText>(R.id.carbohydratesAmount)
        var carbohydratesPer100 = ingredient.carbohydrates
        if (carbohydratesPer100 != null) {
            carbohydratesPer100 = safeDivide(carbohydratesPer100, standardSampleSize)
            if (carbohydratesPer100 != null) {
                val carbohydratesPerSampleSize = safeMultiply(carbohydratesPer100, sampleSize)
                if (carbohydratesPerSampleSize != null) carbohydratesAmount.setAmount(carbohydratesPerSampleSize)
            }
        }

        // Set the fiber amount
        val fiberAmount = findViewById<EditText>(R.id.fiberAmount)
        var fiberPer100 = ingredient.fiber
        if (fiberPer100 != null) {
            fiberPer100 = safeDivide(fiberPer100, standardSampleSize)
            if (fiberPer100 != null) {
                val fiberPerSampleSize = safeMultiply(fiberPer100, sampleSize)
                if (fiberPerSampleSize != null) fiberAmount.setAmount(fiberPerSampleSize)
            }
        }

        // Set the sodium amount
        val sodiumAmount = findViewById<EditText>(R.id.sodiumAmount)
        var sodiumPer100 = ingredient.sodium
        if (sodiumPer100 != null) {
            sodiumPer100 = safeDivide(sodiumPer100, standardSampleSize)
            if (sodiumPer100 != null) {
                val sodiumPerSampleSize = safeMultiply(sodiumPer100, sampleSize)
                if (sodiumPerSampleSize != null) sodiumAmount.setAmount(sodiumPerSampleSize)
            }
        }
    }

    /**
     * Saves the entered nutrition values to the ingredient, scaled to the standard sample
     * size.
     */
    private fun saveIngredient(useDefaultSampleSize: Boolean) {
        // Determine the chosen sample size
        val standardSampleSize = BigDecimal(100.0)
        // Used only when the entered sample size is empty or invalid and useDefaultSampleSize is
        // true.
        var chosenSampleSize = standardSampleSize

        // Set the sample size, if a valid one is provided
        val sampleSize = this.findViewById<EditText>(R.id.sampleSizeAmount).amount()
        // When useDefaultSampleSize is false, an empty or invalid sample size stops the save
        // before anything changes and asks the user. Accepting in the dialog calls back with true,
        // so this branch runs at most once per click.
        if (sampleSize != null && sampleSize.isGreaterThanZero()) {
            chosenSampleSize = sampleSize;
        }
        else if (!useDefaultSampleSize) {
            showUseStandardSampleSizeDialog()
            return
        }

        // Store the chosen sample size
        ingredient.nutritionSampleSize = chosenSampleSize

        // Set the energy amount
        var energyAmount = findViewById<EditText>(R.id.energyAmount).amount()
        // Entered amounts go back to per-100 form. For example, 30 entered for a sample of 40
        // gives 30 / 40 = 0.75, then 0.75 × 100 = 75 stored. An empty or invalid entry clears the
        // stored value rather than keeping the old one. A null from divide or multiply is stored
        // as null.
        if (energyAmount != null && energyAmount.isGreaterThanOrEqualToZero()) {
            energyAmount = safeDivide(energyAmount, chosenSampleSize)
            if (energyAmount != null) energyAmount = safeMultiply(energyAmount, standardSampleSize)
        }
        else energyAmount = null
        ingredient.energy = energyAmount

        // Set the protein amount
        var proteinAmount = findViewById<EditText>(R.id.proteinAmount).amount()
        if (proteinAmount != null && proteinAmount.isGreaterThanOrEqualToZero()) {
            proteinAmount = safeDivide(proteinAmount, chosenSampleSize)
            if (proteinAmount != null) proteinAmount = safeMultiply(proteinAmount, standardSampleSize)
        }
        else proteinAmount = null
        ingredient.protein = proteinAmount

        // Set the fat amount
        var fatAmount = findViewById<EditText>(R.id.fatAmount).amount()
        if (fatAmount != null && fatAmount.isGreaterThanOrEqualToZero()) {
            fatAmount = safeDivide(fatAmount, chosenSampleSize)
            if (fatAmount != null) fatAmount = safeMultiply(fatAmount, standardSampleSize)
        }
        else fatAmount = null
        ingredient.fat = fatAmount

        // Set the carbohydrates amount
        var carbohydratesAmount = findViewById<EditText>(R.id.carbohydratesAmount).amount()
        if (carbohydratesAmount != null && carbohydratesAmount.isGreaterThanOrEqualToZero()) {
            carbohydratesAmount = safeDivide(carbohydratesAmount, chosenSampleSize)
            if (carbohydratesAmount != null) carbohydratesAmount = safeMultiply(carbohydratesAmount, standardSampleSize)
        }
        else carbohydratesAmount = null
        ingredient.carbohydrates = carbohydratesAmount

        // Set the fiber amount
        var fiberAmount = findViewById<EditText>(R.id.fiberAmount).amount()
        if (fiberAmount != null && fiberAmount.isGreaterThanOrEqualToZero()) {
            fiberAmount = safeDivide(fiberAmount, chosenSampleSize)
            if (fiberAmount != null) fiberAmount = safeMultiply(fiberAmount, standardSampleSize)
        }
        else fiberAmount = null
        ingredient.fiber = fiberAmount

        // Set the sodium amount
        var sodiumAmount = findViewById<EditText>(R.id.sodiumAmount).amount()
        if (sodiumAmount != null && sodiumAmount.isGreaterThanOrEqualToZero()) {
            sodiumAmount = safeDivide(sodiumAmount, chosenSampleSize)
            if (sodiumAmount != null) sodiumAmount = safeMultiply(sodiumAmount, standardSampleSize)
        }
        else sodiumAmount = null
        ingredient.sodium = sodiumAmount

        // Update the ingredient locally
        val db = getFilletDatabase()
        val success = ingredient.update(db)
        db.close()

        // Only a successful save sets a result and closes the screen. Otherwise the screen stays
        // open with the entries kept.
        if (success) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows a dialog allowing the user to either continue editing, or discard the changes
     * and finish the activity.
     */
    private fun showDiscardChangesDialog() {
        // Discarding also reports RESULT_OK, so the caller sees the same result as after a save.
        AlertDialog.Builder(this)
            .setTitle(R.string.discard_changes_dialog_title)
            .setMessage(R.string.discard_changes_dialog_message)
            .setNegativeButton(R.string.cancel_button, { dialogInterface, i -> dialogInterface.cancel() })
            .setPositiveButton(R.string.discard_button, { dialogInterface, i ->
                setResult(RESULT_OK);
                finish()
            }).setCancelable(true).show()
    }

    /**
     * Shows a dialog asking the user whether they want to set the nutrition sample size
     * to the standard size.
     */
    private fun showUseStandardSampleSizeDialog() {
        // Choosing the positive button saves again and accepts the standard size of 100 if the
        // entry is still empty or invalid.
        AlertDialog.Builder(this)
            .setTitle(R.string.use_standard_nutrition_sample_size_dialog_title)
            .setMessage(R.string.use_standard_nutrition_sample_size_dialog_message)
            .setNegativeButton(R.string.cancel_button, { dialogInterface, i -> dialogInterface.cancel() })
            .setPositiveButton(R.string.set_standard_nutrition_sample_size_button, { dialogInterface, i ->
                saveIngredient(true)
            }).setCancelable(true).show()
    }

    /**
     * Back always asks before leaving, even when nothing was edited.
     */
    override fun onBackPressed() {
        showDiscardChangesDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_nutrition)

        // Needs an "INGREDIENT_ID" extra naming an entry already in Ingredient.instances.
        // getValue throws when the key is absent.
        val ingredientId = intent.getStringExtra("INGREDIENT_ID") as String
        ingredient = Ingredient.instances.getValue(ingredientId)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.title_activity_ingredient_nutrition)
            actionBar.subtitle = ingredient.name
        }

        val saveButton = findViewById<Button>(R.id.saveButton);
        saveButton.setOnClickListener {
            saveIngredient(false)
        }

        // Must run after ingredient is assigned, because populateNutritionFields reads it.
        populateNutritionFields()
    }
}
