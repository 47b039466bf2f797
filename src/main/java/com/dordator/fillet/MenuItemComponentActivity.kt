/*
 * Base screen for editing one menu item component's amount and display unit. onCreate finds the
 * menu item from the MENU_ITEM_ID extra and fills the views from getMenuItemComponent or the
 * subclass's preferred values. When organization access is read-only, it disables the amount field
 * and both select buttons. Leaving through back or home saves: an existing component takes the
 * typed amount and is updated in the database, and otherwise the subclass's createComponent runs.
 * Unit picks return through onActivityResult, and the options menu deletes the component.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.math.BigDecimal

abstract class MenuItemComponentActivity : AppCompatActivity() {
    lateinit var menuItem : MenuItem
    var displayUnit : Unit? = null

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        // Map.getValue throws if the id is absent from MenuItem.instances, so callers must pass a
        // loaded menu item id.
        menuItem = MenuItem.instances.getValue(intent.getStringExtra("MENU_ITEM_ID"))
        // Set before setUnitName below, which shows the no_unit string while this is null.
        displayUnit = preferredDisplayUnit()
        val menuItemName = menuItem.name
        supportActionBar?.subtitle = menuItemName
        findViewById<TextView>(R.id.componentName).text = preferredComponentName()
        setUnitName(displayUnit)

        val amountInput = findViewById<EditText>(R.id.amount)
        // Left blank when there is no component yet or it has no display amount.
        getMenuItemComponent()?.displayAmount?.let { amountInput.setAmount(it) }

        if(organizationAccessIsReadOnly(this)) {
            amountInput.isEnabled = false
        }

        val componentSelectButton = findViewById<Button>(R.id.setComponent)
        if(organizationAccessIsReadOnly(this)) {
            componentSelectButton.isEnabled = false
        } else {
            componentSelectButton.setOnClickListener{ presentComponentSelect() }
        }

        val unitSelectButton = findViewById<Button>(R.id.selectUnit)
        if(organizationAccessIsReadOnly(this)) {
            unitSelectButton.isEnabled = false
        } else {
            unitSelectButton.setOnClickListener{ presentUnitSelect() }
        }
    }

    /**
     * Null means the component does not exist yet; onBackPressed then calls createComponent
     * instead of updating.
     */
    abstract fun getMenuItemComponent() : MenuItemComponent?

    internal open fun preferredComponentName() : String? {
        return getMenuItemComponent()?.getComponentName()
    }

    internal open fun preferredDisplayUnit() : Unit? {
        return getMenuItemComponent()?.displayUnit
    }

    /**
     * An id that Unit.getUnit cannot resolve is ignored, so the previous unit and its label stay.
     */
    private fun updateUnit(unit : String) {
        val updated = Unit.getUnit(unit)
        if(updated != null) {
            displayUnit = updated
            getMenuItemComponent()?.displayUnit = updated
            setUnitName(updated)
        }
    }

    internal fun setUnitName(unit : Unit?) {
        findViewById<TextView>(R.id.unitName).text = unit?.name ?: getString(R.string.no_unit)
    }

    /**
     * Read-only users leave with RESULT_OK and nothing is saved.
     */
    override fun onBackPressed() {
        if(organizationAccessIsReadOnly(this)) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            val component = getMenuItemComponent()

            if (component != null) {
                updateComponent(component)
            } else {
                createComponent()
            }
        }
    }

    /**
     * The activity finishes only when update reports success; on failure it stays open with the
     * input intact.
     */
    open fun updateComponent(menuItemComponent : MenuItemComponent) {
        setAmountFromInput(menuItemComponent)
        val database = getFilletDatabase()
        val update = menuItemComponent.update(database)
        // Closed before the result is checked, so the database is released on both outcomes.
        database.close()
        if (update) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    abstract fun createComponent()

    internal abstract fun getContentView() : Int

    internal abstract fun presentComponentSelect()

    internal abstract fun presentUnitSelect()

    /**
     * Discard finishes with RESULT_OK without writing anything; cancel only closes the dialog.
     */
    internal fun showDiscardChangesDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.discard_changes_dialog_title)
            .setMessage(R.string.discard_changes_dialog_message)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .setPositiveButton(R.string.discard) { _, _ ->
                setResult(Activity.RESULT_OK)
                finish()
            }
            .setCancelable(true)
            .show()
    }

    override fun onCreateOptionsMenu(menu : Menu?) : Boolean {
        menuInflater.inflate(R.menu.menu_delete, menu)
        if(organizationAccessIsReadOnly(this)) {
            // The first inflated item is the delete action, which is disabled here for read-only
            // access.
            menu?.getItem(0)?.isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item : android.view.MenuItem) : Boolean {
        when(item.itemId) {
            // This id triggers deletion. If there is no component yet, the menu does nothing.
            R.id.action_settings -> {
                getMenuItemComponent()?.let { component ->
                    AlertDialog.Builder(this)
                        .setTitle(R.string.delete_menu_item_component_dialog_title)
                        .setMessage(R.string.delete_menu_item_component_dialog_message)
                        .setPositiveButton(R.string.delete) { _, _ ->
                            val database = getFilletDatabase()
                            // Deletes with cascade, puts the component in the trash and drops it
                            // from memory. The screen finishes only if this returns true.
                            val deleteSuccessful = component.delete(
                                database,
                                cascade = true,
                                insertTrash = true,
                                removeFromMemory = true
                            )
                            database.close()
                            if (deleteSuccessful) {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                        }
                        .setNegativeButton(R.string.cancel) { dialog, _ ->
                            dialog.cancel()
                        }
                        .setCancelable(true)
                        .show()
                }
            }
            // Home goes through onBackPressed, so it saves exactly as the back key does.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun setAmountFromInput(component : MenuItemComponent) {
        // Only positive amounts replace the stored one: an input of 2.5 sets displayAmount to 2.5,
        // while 0 or an unparsable field leaves it unchanged and the update still runs.
        getAmountFromInput()?.takeIf { it.isGreaterThanZero() }?.let { component.displayAmount = it }
    }

    internal fun getAmountFromInput() : BigDecimal? {
        return findViewById<EditText>(R.id.amount).amount()
    }

    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picked unit id is read only when the result is RESULT_CANCELED and data is present;
        // any other result is ignored.
        if(resultCode == Activity.RESULT_CANCELED && data != null) {
            data.getStringExtra("UNIT_ID")?.let {
                updateUnit(it)
            }
        }
    }
}
