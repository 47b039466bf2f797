/*
 * Screen for creating or viewing the recipe component of a menu item. An existing link is looked
 * up from the intent's ID. Otherwise the user picks a recipe from RecipeListActivity,
 * updateComponent applies the choice, and createComponent inserts the new link, registers it in
 * memory and closes with RESULT_OK.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

class MenuItemRecipeActivity : MenuItemComponentActivity() {

    override fun getMenuItemComponent(): MenuItemComponent? {
        return menuItemRecipe
    }

    private var menuItemRecipe: MenuItemRecipe? = null

    private var recipe: Recipe? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Looked up before super.onCreate, so any getMenuItemComponent call made during it already
        // sees the existing link; an unknown ID leaves it null.
        menuItemRecipe = MenuItemRecipe.instances[intent.getStringExtra("MENU_ITEM_RECIPE_ID")]
        super.onCreate(savedInstanceState)
        recipe = menuItemRecipe?.recipe
        val setComponent: Button = findViewById(R.id.setComponent)
        setComponent.text = setComponent.resources.getString(R.string.set_recipe)
        // The recipe can be chosen only for a new link, and only without read-only access.
        setComponent.isEnabled = menuItemRecipe == null && !organizationAccessIsReadOnly(this)
    }

    override fun getContentView() = R.layout.activity_menu_item_recipe

    override fun presentComponentSelect() {
        val intent = Intent(this, RecipeListActivity::class.java)
        startActivityForResult(intent, PICK_RECIPE_REQUEST)
    }

    override fun preferredComponentName(): String? {
        val superName = super.preferredComponentName()
        return superName ?: getString(R.string.no_recipe_set)
    }

    override fun presentUnitSelect() {
        recipe?.let {
            presentUnitSelect(it)
        }
    }

    /**
     * Uses the chosen recipe's display unit as the default and shows its name; unknown IDs are
     * ignored.
     */
    private fun updateComponent(instanceID: String) {
        val r = Recipe.instances[instanceID] ?: return
        recipe = r
        displayUnit = r.displayUnit
        setUnitName(displayUnit)
        val titleView: TextView = findViewById(R.id.componentName)
        titleView.text = r.name
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == PICK_RECIPE_REQUEST) {
            val recipeID = data?.getStringExtra("RECIPE_ID") ?: return
            updateComponent(recipeID)
        }

    }

    override fun createComponent() {

        var amount = getAmountFromInput()
        // Zero or negative amounts count as missing, so an entry of 0 leads to the discard dialog
        // instead of an insert.
        if (amount != null && !amount.isGreaterThanZero()) {
            amount = null
        }

        val unit = displayUnit ?: recipe?.displayUnit
        if (recipe == null || unit == null || amount == null) {
            showDiscardChangesDialog()
            return
        }

        val db = getFilletDatabase()

        val mir = MenuItemRecipe(menuItem.id, recipe?.id ?: return, amount, unit.id)

        // Memory is updated only after a successful insert, keeping the instances maps in step
        // with the database.
        if (mir.insert(db)) {
            mir.addToMemory()
            setResult(Activity.RESULT_OK)
            finish()
        }

        db.close()

    }

}
