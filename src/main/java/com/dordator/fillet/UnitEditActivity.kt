/*
 * Lets the user edit one unit that belongs to an ingredient or a recipe. onCreate finds the unit
 * named by UNIT_ID, or else looks up a parent from RECIPE_ID or INGREDIENT_ID and inserts a new
 * unit for it, before setupViews fills the fields. The two change buttons start
 * UnitSelectActivity, and onActivityResult passes the chosen standard unit to updateUnit. Pressing
 * back copies the name, volume and mass into the unit and saves it. The menu deletes the unit
 * after confirmation. Read-only access disables every input and makes back simply finish.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class UnitEditActivity : AppCompatActivity() {

    /**
     * Null until onCreate resolves or creates a unit, and still null if no parent could be found.
     */
    var unit: AbstractUnit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_unit_edit)

        var ingredient: Ingredient? = null
        var recipe: Recipe? = null

        // Look up the unit to edit, if the intent names one

        val unitId = intent.getStringExtra("UNIT_ID")
        // The safe cast gives null for a unit that is not an AbstractUnit, so the code then falls
        // back to the parent IDs in the intent.
        unit = if (unitId != null) {
            Unit.getUnit(unitId) as? AbstractUnit
        } else {
            null
        }

        // If the unit is specified, we can get the parent ingredient or recipe from that, otherwise check the intent

        if( unit != null ) {
            // unit is a mutable property and cannot be smart-cast, so each branch casts
            // explicitly. Other subtypes leave both parents null, but the unit is still edited.
            when(unit) {
                is IngredientUnit -> ingredient = (unit as IngredientUnit).ingredient
                is RecipeUnit -> recipe = (unit as RecipeUnit).recipe
            }
        } else {
            recipe = Recipe.instances[intent.getStringExtra("RECIPE_ID")]
            ingredient = Ingredient.instances[intent.getStringExtra("INGREDIENT_ID")]
        }

        // If we have to create a new unit, do that

        if(unit == null) {
            // Ingredient takes precedence when the intent names both an ingredient and a recipe.
            if(ingredient != null) {
                val newUnit = ingredient.newAbstractUnit(getString(R.string.new_unit))
                val database = getFilletDatabase()
                // The new unit is written to the database right away, so it exists even if the
                // user leaves without saving edits.
                newUnit.insert(database)
                database.close()
                unit = newUnit
            } else if(recipe != null) {
                val newUnit = recipe.newAbstractUnit(getString(R.string.new_unit))
                val database = getFilletDatabase()
                newUnit.insert(database)
                database.close()
                unit = newUnit
            } else {
                // With no unit and no parent, the views are never set up, and back or delete just
                // finishes.
                return
            }
        }

        setupViews()
    }

    private fun setupViews() {
        // Local copy so the null checks below smart-cast.
        val unit = unit

        supportActionBar?.subtitle = unit?.parentName

        findViewById<EditText>(R.id.unitName).let {
            if (organizationAccessIsReadOnly(this)) {
                it.isEnabled = false
            }

            it.setText(unit?.name)
        }

        findViewById<TextView>(R.id.massUnit).let {
            // Shows the no_mass_unit text when no display unit is set.
            val massUnitName = unit?.getMassDisplayUnit()?.name ?: resources.getString(R.string.no_mass_unit)
            it.text = massUnitName
        }

        findViewById<EditText>(R.id.massAmount).let {
            if (organizationAccessIsReadOnly(this)) {
                it.isEnabled = false
            }

            if (unit != null) {
                // The amount field stays empty when the unit has no display mass.
                unit.getDisplayMass()?.let { massAmount ->
                    it.setAmount(massAmount)
                }
            }
        }

        findViewById<TextView>(R.id.volumeUnit).let {
            val volumeUnitName = unit?.getVolumeDisplayUnit()?.name ?: resources.getString(R.string.no_volume_unit)
            it.text = volumeUnitName
        }

        findViewById<EditText>(R.id.volumeAmount).let {
            if (organizationAccessIsReadOnly(this)) {
                it.isEnabled = false
            }

            if (unit != null) {
                unit.getDisplayVolume()?.let { volumeAmount ->
                    it.setAmount(volumeAmount)
                }
            }
        }

        findViewById<Button>(R.id.changeVolumeUnit).let {
            if (organizationAccessIsReadOnly(this)) {
                it.isEnabled = false
            } else {
                // Click fires the unit select activity for volume
                it.setOnClickListener { presentStandardUnitSelect(true) }
            }
        }

        findViewById<Button>(R.id.changeMassUnit).let {
            if (organizationAccessIsReadOnly(this)) {
                it.isEnabled = false
            } else {
                // Click fires the unit select activity for mass
                it.setOnClickListener { presentStandardUnitSelect(false) }
            }
        }
    }

    private fun presentStandardUnitSelect(isVolumeUnit: Boolean) {
        // The request code tells mass from volume, and the same constant goes into the intent's
        // filter extra.
        startActivityForResult(standardUnitSelectIntent(this, isVolumeUnit), if (isVolumeUnit) PICK_UNIT_OF_VOLUME_REQUEST else PICK_UNIT_OF_MASS_REQUEST)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_delete, menu)
        if( organizationAccessIsReadOnly(this) && menu != null ) {
            // Disables the first item inflated from menu_delete.
            menu.getItem(0)?.isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId

        // The action_settings item performs deletion here.
        if (id == R.id.action_settings) {
            val unit = this.unit
            if( unit != null ) {
                // Ask for confirmation before deleting the unit
                AlertDialog.Builder(this)
                        .setTitle(R.string.delete_unit_dialog_title)
                        .setMessage(R.string.delete_unit_dialog_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val database = getFilletDatabase()
                            // The activity closes only if delete reports success; otherwise the
                            // dialog closes and editing continues.
                            val deleted = unit.delete(database, true, true, true)
                            database.close()
                            if (deleted) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }

                        }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                        .setCancelable(true)
                        .show()
                // Deletion happens later, from the dialog button, so the click is consumed now.
                return true
            } else {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // In read-only mode nothing is saved.
        if( organizationAccessIsReadOnly(this) ) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        // Update the unit and return to previous activity when done

        val unit = this.unit ?: return finish()

        // The name changes only when text() gives a non-null value.
        findViewById<EditText>(R.id.unitName).text()?.let { unit.name = it }

        var volumeAmount = findViewById<EditText>(R.id.volumeAmount).amount()
        // Zero, negative or unreadable input becomes null, so entering "0" clears the stored
        // volume instead of saving zero.
        volumeAmount = if( volumeAmount?.isGreaterThanZero() == true ) volumeAmount else null
        if (volumeAmount != null) {
            unit.setDisplayVolume(volumeAmount)
        } else {
            unit.clearVolume()
        }

        var massAmount = findViewById<EditText>(R.id.massAmount).amount()
        massAmount = if( massAmount?.isGreaterThanZero() == true ) massAmount else null
        if (massAmount != null) {
            unit.setDisplayMass(massAmount)
        } else {
            unit.clearMass()
        }

        val database = getFilletDatabase()
        // If the update fails, the unit is not added to memory and the activity stays open.
        val updated = unit.update(database)
        database.close()
        if (updated) {
            unit.addToMemory()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reads the returned UNIT_ID only when the result code is RESULT_CANCELED and data is
        // present.
        if( resultCode == Activity.RESULT_CANCELED && data != null ) {
            data.getStringExtra("UNIT_ID")?.let {
                updateUnit(it)
            }
        }

    }

    private fun updateUnit(unitId: String) {
        val unit = this.unit ?: return
        // An ID not found in standardUnits changes nothing.
        val standardUnit = StandardUnit.standardUnits[unitId] ?: return

        if (standardUnit.isVolumetric()) {
            // The amount is read under the old display unit and passed back to the setter after
            // the switch; the amount field itself is not rewritten.
            val volumeAmount = unit.getDisplayVolume()
            findViewById<TextView>(R.id.volumeUnit).text = standardUnit.name
            unit.setVolumeDisplayUnit(standardUnit)
            if (volumeAmount != null) {
                unit.setDisplayVolume(volumeAmount)
            }
        } else {
            val massAmount = unit.getDisplayMass()
            findViewById<TextView>(R.id.massUnit).text = standardUnit.name
            unit.setMassDisplayUnit(standardUnit)
            if (massAmount != null) {
                unit.setDisplayMass(massAmount)
            }
        }
    }
}

// Builds the intent for picking a standard volume or mass unit
fun standardUnitSelectIntent(context: Context, isVolumetric: Boolean): Intent {
    val intent = Intent(context, UnitSelectActivity::class.java)
    // The filter extra reuses the request-code constant that matches volume or mass.
    intent.putExtra("filter", if (isVolumetric) PICK_UNIT_OF_VOLUME_REQUEST else PICK_UNIT_OF_MASS_REQUEST)
    return intent
}
