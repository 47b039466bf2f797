/*
 * Lists every recipe, filters the list by a search query and creates new recipes. onCreate fills
 * the adapter from Recipe.instances, sorted. Each change to the search text refilters through the
 * adapter and is kept in queryText. When a started screen returns, onActivityResult rebuilds the
 * list from the in-memory Recipe.instances using that same query. Creating a recipe runs from the
 * dialog to createNewRecipe, which inserts a Recipe and its RecipeUnit into the database and adds
 * both to the in-memory maps. The dialog then opens RecipeDetailActivity for the new id.
 */
package com.dordator.fillet

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class RecipeListActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecipeListAdapter
    /**
     * Assigned in onCreate, so it must not be read before then.
     */
    lateinit var recipeRecyclerView: RecyclerView
    /**
     * Holds the last search text, or null once the search view closes; onActivityResult reapplies
     * it.
     */
    private var queryText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_list)

        viewManager = LinearLayoutManager(this)
        // The first list follows Recipe's natural ordering.
        viewAdapter = RecipeListAdapter(Recipe.instances.values.sorted(), this)

        val recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an adapter
            adapter = viewAdapter
        }

        val divider = DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(divider)

        recipeRecyclerView = recyclerView
        val recipeCreateButton: Button = findViewById(R.id.newRecipeButton)
        // In read-only access the create button is disabled and never gets a listener, so the
        // dialog can't be opened.
        if (organizationAccessIsReadOnly(this)) {
            recipeCreateButton.isEnabled = false
        } else {
            recipeCreateButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showCreateDialog()
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The list is refreshed for every request and result code, including a cancelled screen,
        // so edits made there appear.
        viewAdapter.update(Recipe.instances.values, queryText)
    }

    private fun showCreateDialog() {
        val recipeEditName = EditText(this)
        recipeEditName.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        // A single line keeps the recipe name free of line breaks.
        recipeEditName.setSingleLine()
        recipeEditName.hint = recipeEditName.resources.getString(R.string.name)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(recipeEditName)

        AlertDialog.Builder(this)
            .setTitle(R.string.new_recipe_dialog_title)
            .setMessage(R.string.new_recipe_dialog_message)
            .setView(layout)
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dialog!!.cancel()
                }
            })
            .setPositiveButton(R.string.create, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val name = recipeEditName.text()

                    if (name != null) {
                        // A null id means the save failed, and the handler returns without opening
                        // a screen.
                        val recipeId = createNewRecipe(name) ?: return
                        val intent = Intent(this@RecipeListActivity, RecipeDetailActivity::class.java)
                        intent.putExtra("RECIPE_ID", recipeId)
                        // When the detail screen returns, onActivityResult refreshes the list so
                        // the new recipe appears.
                        this@RecipeListActivity.startActivityForResult(intent, EDIT_RECIPE_REQUEST)
                    }
                }
            })
            .setCancelable(true)
            .show()
    }

    private fun createNewRecipe(name: String): String? {
        val db = getFilletDatabase()

        val recipe = Recipe(this)
        recipe.name = name
        // The unit is built with the recipe's id and set as its displayUnit before either is
        // saved.
        val unit = RecipeUnit(recipe.id, this)
        recipe.displayUnit = unit

        // Because && short-circuits, the unit is inserted only after the recipe insert succeeds.
        // The maps are filled only when both inserts succeed.
        val saved = recipe.insert(db) && unit.insert(db)
        if (saved) {
            Recipe.instances[recipe.id] = recipe
            RecipeUnit.instances[unit.id] = unit
        }

        // The database is closed on both the success path and the failure path.
        db.close()

        // No id when an insert failed, so no detail screen opens on a recipe that isn't there.
        return if (saved) recipe.id else null
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_recipe_list, menu)

        if (menu != null) {
            val searchItem = menu.findItem(R.id.action_search)
            val searchView = searchItem.actionView as SearchView

            searchView.setOnCloseListener(object: android.support.v7.widget.SearchView.OnCloseListener {
                // Returning false leaves closing to the SearchView; only queryText is cleared here
                // and the list is not refreshed.
                override fun onClose(): Boolean {
                    queryText = null
                    return false
                }
            })

            searchView.setOnQueryTextListener(object : android.support.v7.widget.SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String) : Boolean {
                    // Refilters on every keystroke and then saves the text for later refreshes.
                    viewAdapter.update(Recipe.instances.values, newText)
                    queryText = newText
                    return true
                }

                override fun onQueryTextSubmit(query: String) : Boolean {
                    // Returning false lets the SearchView handle the submit itself; filtering has
                    // already happened as the text changed.
                    return false
                }
            })
        }

        return true
    }
}
