/*
 * Shows the ingredients held in memory as a sorted, searchable list and lets the user create new
 * ones. onCreate builds the RecyclerView around an IngredientAdapter fed from
 * Ingredient.instances. It enables the create button only when organizationAccessIsReadOnly
 * returns false. Each search change goes to the adapter and is kept in queryText, so
 * onActivityResult can apply the same filter again after the detail screen returns. Creating a new
 * ingredient goes through a dialog that inserts it into the database, registers it in memory and
 * opens IngredientDetailActivity for its id.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class IngredientListActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: IngredientAdapter
    /**
     * Last text seen by the query listener. It is null before any search and after the search view
     * closes, and onActivityResult passes it to the adapter again.
     */
    private var queryText: String? = null

    lateinit var ingredientRecyclerView: RecyclerView

    // View initialization
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_list)

        viewManager = LinearLayoutManager(this)
        // sorted() orders the ingredients by Ingredient's own natural ordering, so new ingredients
        // are placed by that ordering rather than by insertion.
        viewAdapter = IngredientAdapter((Ingredient.instances.values).sorted(), this)
        ingredientRecyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            // Tells the RecyclerView that changes to its items do not change its own size, so it
            // does not re-measure itself on each update.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            val divider = DividerItemDecoration(context,
                    DividerItemDecoration.VERTICAL)
            addItemDecoration(divider)
        }

        val newIngredientButton = findViewById<Button>(R.id.newIngredientButton)
        // In read-only mode the button is disabled and gets no listener, so the create dialog
        // cannot be reached from this screen.
        if (organizationAccessIsReadOnly(this)) {
            newIngredientButton.isEnabled = false
        }
        else {
            newIngredientButton.setOnClickListener {
                showCreateDialog()
            }
        }
    }

    // Search
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_ingredient_list, menu)

        // The menu parameter is nullable here; when it is null no search listeners are attached,
        // but true is still returned.
        menu?.let {
            val searchItem: MenuItem = it.findItem(R.id.action_search)
            val searchView = searchItem.actionView as SearchView

            searchView.setOnCloseListener {
                queryText = null
                false // let default close behavior occur
            }
            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filtering always starts from the full instances map, not from the rows
                    // already shown, so deleting characters from the query widens the results
                    // again.
                    viewAdapter.update(Ingredient.instances.values, newText)
                    queryText = newText
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false // return false to let the SearchView handle the intent
                }
            })
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any returning activity whatever its request or result code, and rebuilds from
        // instances so that edits made on the detail screen show up under the current query.
        viewAdapter.update(Ingredient.instances.values, queryText)
    }

    private fun showCreateDialog() {
        // A full-width, single-line name field, wrapped in a vertical LinearLayout before being
        // passed to setView.
        val editText = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            setSingleLine()
            hint = resources.getString(R.string.name)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(editText)
        }
        AlertDialog.Builder(this)
                .setTitle(R.string.new_ingredient_dialog_title)
                .setMessage(R.string.new_ingredient_dialog_message)
                .setView(layout)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setPositiveButton(R.string.create) { _, _ ->
                    editText.text()?.let { name ->
                        val id = createNewIngredient(name)
                        // The new id is passed under the "INGREDIENT_ID" key, and the screen is
                        // started for a result so that onActivityResult refreshes the list when it
                        // returns.
                        val detailIntent = Intent(this, IngredientDetailActivity::class.java).apply {
                            putExtra("INGREDIENT_ID", id)
                        }
                        // The request code is not checked; onActivityResult refreshes regardless.
                        startActivityForResult(detailIntent, EDIT_INGREDIENT_REQUEST)
                    }
                }
                .setCancelable(true)
                .show()
    }

    /**
     * Opens the database for this one call and adds the ingredient to the in-memory map only when
     * insert returns true. It returns the id either way, so the caller opens the detail screen
     * even when the insert did not succeed.
     */
    private fun createNewIngredient(name: String): String {
        val db = getFilletDatabase()
        val ingredient = Ingredient(this).also {
            it.name = name
            if (it.insert(db)) {
                Ingredient.instances.put(it.id, it)
            }
        }
        db.close()
        return ingredient.id
    }
}
