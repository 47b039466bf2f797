/*
 * Lists all menu items in sorted order, with a search field that filters the list as the user
 * types, a button to create an item by name, and a publish action. Creating an item and tapping an
 * item both open MenuItemDetailActivity for a result. Every returning result reloads the adapter
 * from MenuItem.instances using the last query text. Read-only organization access disables the
 * create button and one options-menu entry.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class MenuListActivity : AppCompatActivity() {

    lateinit var menuItemRecyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: MenuListAdapter

    /**
     * The last search text, reapplied when returning from the detail screen; null means no filter.
     */
    private var queryText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_list)

        viewManager = LinearLayoutManager(this)
        viewAdapter = MenuListAdapter(MenuItem.instances.values.sorted(), this)

        menuItemRecyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {

            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        }

        val newMenuItemButton = findViewById<Button>(R.id.newMenuItemButton)
        // With read-only access the button stays disabled and no click listener is attached.
        if (organizationAccessIsReadOnly(this)) {
            newMenuItemButton.isEnabled = false
        } else {
            newMenuItemButton.setOnClickListener { showCreateDialog() }
        }

    }

    private fun showCreateDialog() {

        val editName = EditText(this)
        editName.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        editName.setSingleLine()
        editName.hint = editName.resources.getString(R.string.name)

        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.addView(editName)

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.new_menu_item_dialog_title)
        builder.setMessage(R.string.new_menu_item_dialog_message)
        builder.setView(linearLayout)

        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }

        builder.setPositiveButton(R.string.create) { _, _ ->

            val menuItemName = editName.text() ?: return@setPositiveButton

            // The insert happens before the detail screen opens, so on success the item is already
            // in MenuItem.instances when that screen receives its ID.
            val newID = createNewMenuItem(menuItemName)

            val intent = Intent(this, MenuItemDetailActivity::class.java)
            intent.putExtra("MENU_ITEM_ID", newID)
            // The adapter uses the same request code. onActivityResult refreshes for any code.
            startActivityForResult(intent, EDIT_MENU_ITEM_REQUEST)

        }

        builder.setCancelable(true)

        builder.show()

    }

    /**
     * Returns the new item's id even when the insert fails; the item is added to
     * MenuItem.instances only on success.
     */
    private fun createNewMenuItem(name: String): String {

        val db = getFilletDatabase()

        val item = MenuItem(this)
        item.name = name
        if (item.insert(db)) {
            MenuItem.instances[item.id] = item
        }

        db.close()

        return item.id
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_menu_list, menu)

        menu?.let {

            val searchItem = it.findItem(R.id.action_search)
            val searchView = searchItem.actionView as SearchView

            // Clearing queryText on close means the next refresh after a detail screen shows every
            // item again.
            searchView.setOnCloseListener(object: SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    queryText = null
                    // Returning false lets the SearchView carry out its default close behaviour.
                    return false
                }
            })

            searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filters on each keystroke against the full instance set rather than the
                    // current list, so deleting characters widens the results again.
                    viewAdapter.update(MenuItem.instances.values, newText)
                    queryText = newText
                    return true
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Returning false leaves submit handling to the SearchView, since filtering
                    // has already happened in onQueryTextChange.
                    return false
                }

            })

            if (organizationAccessIsReadOnly(this)) {
                it.getItem(1).isEnabled = false
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_publish -> {
                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                // A missing isSeller preference counts as false, so the user gets the
                // become-seller dialog rather than the publish screen.
                val isSeller = sp.getBoolean("isSeller", false)
                if (isSeller) {
                    val intent = Intent(this, MenuPublishActivity::class.java)
                    startActivity(intent)
                } else {
                    showBecomeSellerDialog()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showBecomeSellerDialog() {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.start_selling_on_fillet_title)
        builder.setMessage(R.string.start_selling_on_fillet_message)
        builder.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refreshes for any request or result code, so items created or edited in the detail
        // screen appear with the current filter applied.
        viewAdapter.update(MenuItem.instances.values, queryText)
    }

}
