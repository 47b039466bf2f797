/*
 * Shows and edits one menu item held in MenuItem.instances. onCreate looks the item up, lists its
 * components sorted, wires the price and add-component buttons unless access is read-only, and
 * shows the costs. Every edit goes through the shared menuItem object, either here (price, rename,
 * delete) or in a component screen started for a result. Each path that may change something
 * redraws what it touched and calls setResult(RESULT_OK), so the caller reloads its list even if
 * the user backs out afterwards.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.Menu
import android.view.MenuItem as ActionItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.text.NumberFormat

/**
 * One menu item: its price, food cost and profit, and its ingredient and recipe components with
 * their costs. Started by MenuListActivity and MenuListAdapter with MENU_ITEM_ID
 * (EDIT_MENU_ITEM_REQUEST); the component screens answer request 10.
 */
class MenuItemDetailActivity : AppCompatActivity() {
    lateinit var menuItem: MenuItem
    lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: MenuItemComponentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_item_detail)
        // getValue throws when MENU_ITEM_ID is missing or names an item that is not loaded, so the
        // item must already be in MenuItem.instances when this screen starts.
        menuItem = MenuItem.instances.getValue(intent.getStringExtra("MENU_ITEM_ID"))

        supportActionBar?.apply {
            title = getString(R.string.menu_item_title)
            subtitle = menuItem.name
        }

        // The adapter gets a sorted copy of the components. After any change it must be handed a
        // new sorted list through update, as onActivityResult does.
        viewAdapter = MenuItemComponentAdapter(menuItem.components.sorted(), this)
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@MenuItemDetailActivity)
            adapter = viewAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // All three buttons stay visible. With read-only access each one is disabled and gets no
        // listener, so none of the three actions can run.
        val readOnly = organizationAccessIsReadOnly(this)
        val buttons = mapOf(
                R.id.setPriceButton to { showPriceDialog() },
                R.id.newIngredientButton to { addComponent(MenuItemIngredientActivity::class.java) },
                R.id.newRecipeButton to { addComponent(MenuItemRecipeActivity::class.java) })
        for ((id, action) in buttons) {
            val button = findViewById<Button>(id)
            if (readOnly) {
                button.isEnabled = false
            } else {
                button.setOnClickListener { action() }
            }
        }
        showCosts()
    }

    private fun addComponent(screen: Class<out MenuItemComponentActivity>) {
        val intent = Intent(this, screen)
        intent.putExtra("MENU_ITEM_ID", menuItem.id)
        // Both component screens use request 10. onActivityResult checks neither the request code
        // nor the result, so a return from either screen redraws.
        startActivityForResult(intent, 10)
    }

    private fun showCosts() {
        // A null price shows the no_price text; otherwise the price is formatted in the device
        // locale's currency.
        findViewById<TextView>(R.id.price).text = menuItem.price?.let { NumberFormat.getCurrencyInstance().format(it) }
                ?: getString(R.string.no_price)
        findViewById<TextView>(R.id.foodCost).text = menuItem.formattedFoodCost(resources)
        findViewById<TextView>(R.id.profit).text = menuItem.formattedProfit(resources)
    }

    /**
     * Any returning screen may have changed a component, a price or a unit: the list and the costs
     * are redrawn, and the menu list is told to refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewAdapter.update(menuItem.components.sorted())
        showCosts()
        setResult(Activity.RESULT_OK)
    }

    /**
     * Builds a one-field dialog body: an EditText with the given hint and input type, inside a
     * vertical LinearLayout. The pair returns the field, so the positive button can read it, and
     * the layout that is passed to setView.
     */
    private fun dialogInput(hint: Int, inputType: Int): Pair<EditText, LinearLayout> {
        val edit = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            setSingleLine()
            this.inputType = inputType
            this.hint = resources.getString(hint)
        }
        return Pair(edit, LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(edit)
        })
    }

    private fun showPriceDialog() {
        val (editPrice, layout) = dialogInput(R.string.price, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // An existing price is prefilled, so saving without typing anything keeps it.
        menuItem.price?.let { editPrice.setAmount(it) }
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_item_price_dialog_title)
            .setView(layout)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.save) { _, _ ->
                // As with a price from the server, no positive amount means no price.
                menuItem.price = editPrice.amount()?.takeIf { it.isGreaterThanZero() }
                // The database is opened only for this update and closed right after it. showCosts
                // then redraws the price, food cost and profit from the changed item.
                val db = getFilletDatabase()
                menuItem.update(db)
                db.close()
                showCosts()
                setResult(Activity.RESULT_OK)
            }
            .setCancelable(true).show()
    }

    private fun showRenameDialog() {
        val (editName, layout) = dialogInput(R.string.name, InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_dialog_title)
            .setMessage(R.string.rename_dialog_message)
            .setView(layout)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.rename) { _, _ ->
                editName.text()?.let { name ->
                    menuItem.renameAndUpdateInDatabase(name, this)
                    // The subtitle takes the typed name. When text() gives null, nothing is
                    // renamed and no result is set.
                    supportActionBar?.subtitle = name
                    setResult(Activity.RESULT_OK)
                }
            }
            .setCancelable(true).show()
    }

    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_menu_item_dialog_title)
            .setMessage(R.string.delete_menu_item_dialog_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                val db = getFilletDatabase()
                // The delete cascades, records the item in the trash and removes it from memory.
                // Only when delete reports success does the screen close with RESULT_OK; otherwise
                // it stays open and sets no result.
                val deleted = menuItem.delete(db, cascade = true, insertTrash = true, removeFromMemory = true)
                db.close()
                if (deleted) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setCancelable(true).show()
    }

    /**
     * Says why a component's cost can't be calculated and offers the screen that fixes it, as
     * RecipeDetailActivity does for a recipe's components.
     */
    fun showResolveIssueDialog(component: MenuItemComponent) = showFoodCostIssueDialog(component,
        (component as? MenuItemIngredient)?.ingredient, null, (component as? MenuItemRecipe)?.recipe)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_menu_item_detail, menu)
        // Read-only access disables the menu's first two items by position, so their order in
        // menu_menu_item_detail decides which actions are blocked.
        if (organizationAccessIsReadOnly(this)) {
            menu.getItem(0).isEnabled = false
            menu.getItem(1).isEnabled = false
        }
        return true
    }

    /**
     * Up finishes without setting a result of its own. Delete and rename open their dialogs, and
     * any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: ActionItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.action_delete -> {
            showDeleteDialog()
            true
        }
        R.id.action_rename -> {
            showRenameDialog()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
