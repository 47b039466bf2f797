/*
 * Shows an existing menu item ingredient, or creates a new one for the current menu item. onCreate
 * looks up the existing link from the MENU_ITEM_INGREDIENT_ID extra before calling the parent's
 * onCreate. A tap on the component button opens IngredientListActivity, and the returned
 * ingredient id replaces the current selection. createComponent checks the inputs, inserts the new
 * row and updates memory only if the write succeeded.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import java.math.BigDecimal

class MenuItemIngredientActivity :
    MenuItemComponentActivity() {

    override fun getContentView() = R.layout.activity_menu_item_ingredient

    private var menuItemIngredient: MenuItemIngredient? = null
    private var ingredient: Ingredient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate is called, so getMenuItemComponent already returns it
        // from that point on.
        menuItemIngredient = MenuItemIngredient.instances[intent.getStringExtra("MENU_ITEM_INGREDIENT_ID")]
        super.onCreate(savedInstanceState)
        ingredient = menuItemIngredient?.ingredient

        val componentSet = findViewById<Button>(R.id.setComponent)
        componentSet.text = componentSet.resources.getString(R.string.set_ingredient)
        // Enabled only when creating a new link and the organization's access is not read-only.
        componentSet.isEnabled = menuItemIngredient == null && !organizationAccessIsReadOnly(this)
    }

    override fun getMenuItemComponent(): MenuItemComponent? = menuItemIngredient

    override fun preferredComponentName(): String? = super.preferredComponentName() ?: getString(R.string.no_ingredient_set)

    /**
     * Falls back to the standard mass display unit when the parent has no preference.
     */
    override fun preferredDisplayUnit(): Unit? = super.preferredDisplayUnit() ?: StandardUnit.displayUnitOfMass

    override fun presentComponentSelect() {
        val intent = Intent(this, IngredientListActivity::class.java)
        startActivityForResult(intent, PICK_INGREDIENT_REQUEST)
    }

    override fun presentUnitSelect() {
        val intent = Intent(this, UnitSelectActivity::class.java)
        // The extra is null when no ingredient has been picked yet.
        intent.putExtra("INGREDIENT_ID", this.ingredient?.id)
        startActivityForResult(intent, PICK_UNIT_REQUEST)
    }

    /**
     * Ids not found in Ingredient.instances are ignored. An AbstractUnit display unit is replaced
     * by the standard mass unit, and both the label and the field are updated.
     */
    private fun updateComponent(instanceID: String) {
        val picked = Ingredient.instances[instanceID]

        if (picked != null) {
            ingredient = picked

            if (displayUnit is AbstractUnit) {
                val mass = StandardUnit.displayUnitOfMass

                setUnitName(mass)
                displayUnit = mass
            }

            val componentName = picked.name
            val componentNameView = findViewById<TextView>(R.id.componentName)

            componentNameView.text = componentName
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Branches on the result code, not the request code. The ingredient list must finish with
        // result code PICK_INGREDIENT_REQUEST and an INGREDIENT_ID extra.
        when(resultCode) {
            PICK_INGREDIENT_REQUEST -> {
                if (data != null) {
                    val ingredientID = data.getStringExtra("INGREDIENT_ID")

                    if (ingredientID != null) {
                        updateComponent(ingredientID)
                    }
                }
            }
        }
    }

    /**
     * The amount must be greater than zero. A missing ingredient, unit or valid amount opens the
     * discard dialog instead of saving. The database is closed before the result is checked, and
     * the in-memory maps are touched only after a successful insert.
     */
    override fun createComponent() {
        val enteredAmount: BigDecimal? = getAmountFromInput()
        val enteredAmountValidOrNull: BigDecimal? = if (enteredAmount != null && enteredAmount.isGreaterThanZero()) {
            enteredAmount
        } else {
            null
        }

        val ingredient: Ingredient? = this.ingredient
        val displayUnit = this.displayUnit

        if (ingredient == null || displayUnit == null || enteredAmountValidOrNull == null) {
            showDiscardChangesDialog()
            return
        }

        val database = getFilletDatabase()
        val menuItemIngredient = MenuItemIngredient(this.menuItem.id,ingredient.id,enteredAmountValidOrNull,displayUnit.id)
        val write = menuItemIngredient.insert(database)
        database.close()

        if (write) {
            menuItemIngredient.addToMemory()

            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
