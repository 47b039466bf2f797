/*
 * Lets the user record an ingredient's density as a mass amount paired with a volume amount, each
 * entered in a chosen display unit. onCreate looks up the ingredient by the INGREDIENT_ID extra,
 * wires the two unit buttons to a unit picker started for a result, and fills both fields from
 * stored values. A picked unit is written to the ingredient and refreshes only the unit labels, so
 * typed amounts stay. Pressing back derives the density from both fields and writes the ingredient
 * to the database, or offers to discard when either field is unusable.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal

class DensityActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before anything else reads it; every other method assumes it is
     * initialised.
     */
    lateinit var ingredient: Ingredient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_density)
        // The !! throws if the activity is started without this extra, and getValue throws if the
        // ID is not a key of Ingredient.instances.
        val ingredientID = intent.getStringExtra("INGREDIENT_ID")!!
        ingredient = Ingredient.instances.getValue(ingredientID)

        supportActionBar?.apply {
            setTitle(getString(R.string.ingredient_title))
            subtitle = ingredient.name
        }

        findViewById<TextView>(R.id.equivalentTitle).text =
            getString(R.string.density_instructions, ingredient.name)
        findViewById<Button>(R.id.setMassUnit).setOnClickListener {
            presentStandardUnitSelect(isVolumetric = false)
        }
        findViewById<Button>(R.id.setVolumeUnit).setOnClickListener {
            presentStandardUnitSelect(isVolumetric = true)
        }
        // Passing false lets stored values fill both amount fields on first display.
        refreshValues(retainAmounts = false)
    }

    private fun presentStandardUnitSelect(isVolumetric: Boolean) {
        // The request code tells the two pickers apart, but updateUnit decides mass or volume from
        // the returned unit itself.
        startActivityForResult(
            standardUnitSelectIntent(this, isVolumetric),
            if (isVolumetric) { PICK_UNIT_OF_VOLUME_REQUEST } else { PICK_UNIT_OF_MASS_REQUEST }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_CANCELED -> data?.getStringExtra("UNIT_ID")?.let { updateUnit(it) }
            else -> {}
        }
    }

    private fun updateUnit(unit: String) {
        // An unknown unit ID is ignored, leaving both display units unchanged.
        val standardUnit = StandardUnit.standardUnits[unit] ?: return
        if (standardUnit.isVolumetric()) {
            ingredient.densityVolumeDisplayUnitID = standardUnit.id
        } else {
            ingredient.densityMassDisplayUnitID = standardUnit.id
        }
        // Only the labels change, so the numbers already typed are now read in the new unit.
        refreshValues(retainAmounts = true)
    }

    /**
     * Returns false without touching the ingredient when either amount is missing or not above
     * zero, or its unit is unset. On success the mass, scaled by its unit's amount, is stored as
     * densityDisplayAmount so refreshValues can rebuild both fields from it.
     */
    private fun saveChanges(): Boolean {
        val massAmount = getMassAmount()
        val volumeAmount = getVolumeAmount()
        if (massAmount ==  null || volumeAmount == null) {
            return false
        }

        ingredient.density = getDensity(massAmount, volumeAmount)
        ingredient.densityDisplayAmount = massAmount
        return true
    }

    override fun onBackPressed() {
        if (!saveChanges()) {
            showDiscardChangesDialog()
            return
        }

        // The database is closed right after the update, whatever the update returns.
        with (getFilletDatabase()) {
            val updated = ingredient.update(this)
            close()
            if (updated) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun showDiscardChangesDialog() {
        with(AlertDialog.Builder(this)) {
            setTitle(R.string.discard_changes_dialog_title)
            setMessage(R.string.discard_changes_dialog_message)
            setNegativeButton(R.string.cancel) { ii, _ -> ii.cancel() }
            setPositiveButton(R.string.discard) { _, _ ->
                setResult(Activity.RESULT_OK)
                finish()
            }
            setCancelable(true)
            show()

        }
    }

    private fun getMassAmount(): BigDecimal? {
        val massDisplayUnit = ingredient.densityMassDisplayUnit ?: return null
        val massAmount = findViewById<EditText>(R.id.massAmount).amount()
                ?.takeIf { it.isGreaterThanZero() } ?: return null
        return safeMultiply(massAmount, massDisplayUnit.amount)
    }

    private fun getVolumeAmount(): BigDecimal? {
        val volumeDisplayUnit = ingredient.densityVolumeDisplayUnit ?: return null
        val volumeAmount = findViewById<EditText>(R.id.volumeAmount).amount()
                ?.takeIf { it.isGreaterThanZero() } ?: return null
        return safeMultiply(volumeAmount, volumeDisplayUnit.amount)
    }

    private fun getDensity(mass: BigDecimal, volume: BigDecimal): BigDecimal? {
        // For example, a scaled mass of 2000 and a scaled volume of 500 give a density of 4.
        return safeDivide(mass, volume)
    }

    private fun refreshValues(retainAmounts: Boolean) {
        ingredient.densityMassDisplayUnit?.let { massUnit ->
            findViewById<TextView>(R.id.massUnitName).text = massUnit.name
        }
        ingredient.densityVolumeDisplayUnit?.let { volumeUnit ->
            findViewById<TextView>(R.id.volumeUnitName).text = volumeUnit.name
        }

        if (retainAmounts) {
            return
        }

        // If any stored value is missing, the amount fields are left as they are.
        val density = ingredient.density ?: return
        val massDisplayAmount = ingredient.densityDisplayAmount ?: return
        val volumeUnit = ingredient.densityVolumeDisplayUnit ?: return
        val massUnit = ingredient.densityMassDisplayUnit ?: return

        // Undoes the scaling from getMassAmount, turning the stored mass back into display units.
        findViewById<EditText>(R.id.massAmount).setAmount(safeDivide(massDisplayAmount, massUnit.amount))

        // Recovers the volume from mass and density: 2000 / 4 = 500, and with a volume unit amount
        // of 250 the field shows 2.
        findViewById<EditText>(R.id.volumeAmount).setAmount(
                safeDivide(safeDivide(massDisplayAmount, density), volumeUnit.amount))
    }
}
