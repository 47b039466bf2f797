/*
 * Shows a UnitSelectFragment listing one recipe's units and opens a unit for editing when one is
 * chosen. onAttachFragment resolves the recipe from the RECIPE_ID extra and gives the fragment its
 * listener and arguments. onCreate then reads that recipe for the action bar. Returning from an
 * edit refreshes the fragment's list.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

/*
Displays the units of a single recipe.

Upon creation, the recipe ID for the requested recipe must be included in the extras bundle
with the key RECIPE_ID.
*/
class RecipeUnitsActivity : AppCompatActivity(), OnUnitSelectedListener {

    override fun onUnitSelected(unit: Unit) {
        editRecipeUnit(unit.id)
    }

    /**
     * Set only in onAttachFragment; onCreate reads recipe.name after setContentView, so a fragment
     * must attach before then or this lateinit access throws.
     */
    lateinit var recipe: Recipe

    override fun onAttachFragment(fragment: Fragment){
        super.onAttachFragment(fragment)
        val recipeID = intent.getStringExtra("RECIPE_ID")
        // getValue throws when no recipe with this ID is in Recipe.instances, instead of returning
        // null.
        recipe = Recipe.instances.getValue(recipeID)

        if(fragment is UnitSelectFragment) {
            fragment.setOnUnitSelectedListener(this)
            val args = Bundle()
            args.putString("UNIT_TYPE", "RECIPE")
            args.putString("RECIPE_ID", recipe.id)
            fragment.setArguments(args)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_units)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setTitle(getString(R.string.title_activity_recipe_detail))
            it.setSubtitle(recipe.name)
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode){
            // The list is refreshed whatever the result code, so a canceled edit also redraws it.
            EDIT_UNIT_REQUEST -> {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as UnitSelectFragment
            fragment.notifyDataSetChanged()
            }
        }
    }

}
