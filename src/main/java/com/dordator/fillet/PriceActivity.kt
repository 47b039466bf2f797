/*
 * Shows an editor for one vendor price of an ingredient and saves it when the user backs out.
 * onCreate resolves the ingredient, vendor, unit and any existing VendorIngredient from intent
 * extras, fills the views, and wires the pickers. Picker results come back through
 * onActivityResult and update both the activity fields and the loaded VendorIngredient. On back,
 * an existing record is updated, or else a new one is built from the fields and inputs; a missing
 * or non-positive value leads to the discard dialog instead. The EditText extensions at the end
 * format and parse amounts in the default locale.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Keeps ingredient, vendor and unit as fields so that picker results and createPrice can read the
 * current choice; vendorIngredient is non-null only when an existing record is being edited.
 */
class PriceActivity : AppCompatActivity() {

    /**
     * Set only from intent extras in onCreate, and only when the matching id resolved to a known
     * instance; a locked choice hides its picker button.
     */
    var lockIngredient = false
    var lockVendor = false

    var vendorIngredient:VendorIngredient? = null
    var ingredient:Ingredient? = null
    var vendor:Vendor? = null
    var unit:Unit? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_price)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val incomingIntent  = getIntent()

        val ingredientID = incomingIntent.getStringExtra("INGREDIENT_ID")
        // Ids not found in the in-memory instances map give null, which leaves the name view empty
        // and makes createPrice refuse to save.
        var ingredient:Ingredient? = if(ingredientID != null) Ingredient.instances[ingredientID] else null
        if (ingredient != null) {
            if (incomingIntent.getBooleanExtra(LOCK_INGREDIENT, false)) {
                lockIngredient = true
                supportActionBar?.setSubtitle(ingredient.name)
            }
        }
        this.ingredient = ingredient

        val vendorID = incomingIntent.getStringExtra("VENDOR_ID")
        var vendor = if(vendorID != null) Vendor.instances[vendorID] else null
        if (vendor != null) {
            if (incomingIntent.getBooleanExtra(LOCK_VENDOR, false)) {
                lockVendor = true
                // When both locks are set, the vendor name overwrites the ingredient subtitle
                // because it is set second.
                supportActionBar?.setSubtitle(vendor.name)
            }
        }
        this.vendor = vendor

        var unitID = incomingIntent.getStringExtra("UNIT_ID")
        var unit:Unit? = if (unitID != null) {
            Unit.getUnit(unitID)
        } else {
            null
        }

        val vendorIngredientID = incomingIntent.getStringExtra("VENDOR_INGREDIENT_ID")
        vendorIngredient = if(vendorIngredientID != null) VendorIngredient.instances[vendorIngredientID] else null
        // Unit precedence: the existing record's display unit, then the UNIT_ID extra, then
        // StandardUnit.displayUnitOfMass, so the field is only null if that default is null.
        unit = vendorIngredient?.displayUnit ?: unit ?: StandardUnit.displayUnitOfMass
        this.unit = unit

        val ingredientNameView: TextView = findViewById(R.id.ingredient_name)
        ingredientNameView.setText(ingredient?.name)
        val vendorNameView: TextView = findViewById(R.id.vendor_name)
        vendorNameView.setText(vendor?.name)
        val unitNameView: TextView = findViewById(R.id.unit)
        unitNameView.setText(unit?.name)

        val setIngredientBtn: Button = findViewById<Button>(R.id.set_ingredient)
        if (lockIngredient) {
            setIngredientBtn.setEnabled(false)
            setIngredientBtn.setVisibility(View.GONE)
        } else {
            // Read-only access disables the button but leaves it visible; only a lock also hides
            // it.
            if (organizationAccessIsReadOnly(this)) {
                setIngredientBtn.setEnabled(false)
            } else {
                setIngredientBtn.setOnClickListener {
                    presentIngredientSelect()
                }
            }
        }
        val setUnitOfIngrQuantityBtn: Button = findViewById<Button>(R.id.set_unit)
        if (organizationAccessIsReadOnly(this)) {
            setUnitOfIngrQuantityBtn.setEnabled(false)
        } else {
            setUnitOfIngrQuantityBtn.setOnClickListener {
                presentUnitSelect()
            }
        }

        val priceInput: EditText = findViewById<EditText>(R.id.price)
        if (organizationAccessIsReadOnly(this)) {
            priceInput.setEnabled(false)
        }
        // Inputs are filled only when editing an existing record; a new price starts with empty
        // fields.
        vendorIngredient?.displayPrice?.let { priceInput.setAmount(it) }
        val amountInput: EditText = findViewById<EditText>(R.id.amount)
        if (organizationAccessIsReadOnly(this)) {
            amountInput.setEnabled(false)
        }
        vendorIngredient?.displayAmount?.let { amountInput.setAmount(it) }

        val setVendorBtn: Button = findViewById<Button>(R.id.set_vendor)
        if (lockVendor) {
            setVendorBtn.setEnabled(false)
            setVendorBtn.setVisibility(View.GONE)
        } else {
            if (organizationAccessIsReadOnly(this)) {
                setVendorBtn.setEnabled(false)
            } else {
                setVendorBtn.setOnClickListener {
                    presentVendorSelect()
                }
            }
        }
    }

    /**
     * Choosing discard finishes with RESULT_OK without saving anything; cancelling closes the
     * dialog and leaves the editor open.
     */
    private fun showDiscardChangesDialog() {
        AlertDialog.Builder(this)
                .setTitle(R.string.discard_changes_dialog_title)
                .setMessage(R.string.discard_changes_dialog_message)
                .setNegativeButton(R.string.cancel, {dialog: DialogInterface, id: Int ->
                    dialog.cancel()
                })
                .setPositiveButton(R.string.discard, {dialog: DialogInterface, id: Int ->
                    setResult(Activity.RESULT_OK)
                    finish()
                })
                .setCancelable(true)
                .show()
    }

    /**
     * Builds a new record only when every value is present; a price or amount of 0, a negative
     * value or unparseable text counts as missing, so, for example, amount "0" opens the discard
     * dialog.
     */
    private fun createPrice() {
        val price = getPriceFromInput()?.let { if (it.isGreaterThanZero()) it else null }
        val amount = getAmountFromInput()?.let { if (it.isGreaterThanZero()) it else null }

        if (price == null || amount == null || ingredient == null || vendor == null || unit == null) {
            showDiscardChangesDialog()
            return
        }

        val db = getFilletDatabase()
        val newPrice = VendorIngredient(
                vendor = vendor!!.id,
                ingredient = ingredient!!.id,
                isDisplayPrice = true,
                displayAmount = amount,
                price = price,
                displayUnit = unit!!.id
        )
        // The database is closed before the success check, so it is closed on both outcomes.
        val success = newPrice.insert(db)
        db.close()

        // On a failed insert the activity stays open and nothing is shown to the user; on success
        // the record is also added to memory so other screens see it without reloading.
        if (success) {
            newPrice.addToMemory()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_delete, menu)
        if (organizationAccessIsReadOnly(this)) {
            // Assumes the delete action is the first item of menu_delete.
            menu?.getItem(0)?.setEnabled(false)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                // Deletion needs an existing record; for a new, unsaved price the action simply
                // finishes with RESULT_OK.
                val toDelete = vendorIngredient
                if (toDelete != null) {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.delete_vendor_ingredient_dialog_title)
                            .setMessage(R.string.delete_vendor_ingredient_dialog_message)
                            .setPositiveButton(R.string.delete, {dialog: DialogInterface, id: Int ->
                                val db = getFilletDatabase()
                                // The activity finishes only if the delete succeeds; otherwise the
                                // dialog closes and the editor stays open.
                                val success = toDelete.delete(db, true, true, true)
                                db.close()
                                if (success) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                            })
                            .setNegativeButton(R.string.cancel, {dialog: DialogInterface, id: Int ->
                                dialog.cancel()
                            })
                            .setCancelable(true)
                            .show()
                    // Consumes the event after showing the dialog; other items fall through to the
                    // superclass.
                    return true
                } else {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * Only overwrites fields that parse to a positive value, so clearing an input or typing 0
     * keeps the record's previous amount or price.
     */
    private fun setPriceAmountFromInput(vendorIngredient: VendorIngredient) {
        val amountValue = getAmountFromInput()
        if (amountValue != null && amountValue.isGreaterThanZero()) {
            vendorIngredient.displayAmount = amountValue
        }
        val priceValue = getPriceFromInput()
        if (priceValue != null && priceValue.isGreaterThanZero()) {
            vendorIngredient.displayPrice = priceValue
        }
    }

    private fun getAmountFromInput(): BigDecimal? {
        val input: EditText = findViewById(R.id.amount)
        return input.amount()
    }

    private fun getPriceFromInput(): BigDecimal? {
        val input: EditText = findViewById(R.id.price)
        return input.amount()
    }

    /**
     * Back is the save action: read-only users leave without writing, an existing record is
     * updated in place, and a new one goes through createPrice.
     */
    override fun onBackPressed() {
        if (organizationAccessIsReadOnly(this)) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }

        vendorIngredient?.let {
            setPriceAmountFromInput(it)
            val db = getFilletDatabase()
            // A failed update leaves the activity open with no message, so pressing back again
            // retries.
            val success = it.update(db)
            db.close()
            if (success) {
                it.addToMemory()
                setResult(Activity.RESULT_OK)
                finish()
            }
            return
        }
        createPrice()
    }

    /**
     * Each branch reads the id extra that matches its picker and ignores a missing intent or
     * extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super .onActivityResult(requestCode, resultCode, data);

        when (resultCode) {
            PICK_UNIT_REQUEST -> if (data != null) {
                val id = data.getStringExtra("UNIT_ID")
                if (id != null) {
                    updateUnit(id)
                }
            }
            PICK_VENDOR_REQUEST -> if (data != null) {
                val id = data.getStringExtra("VENDOR_ID")
                if (id != null) {
                    updateVendor(id)
                }
            }
            PICK_INGREDIENT_REQUEST -> if (data != null) {
                val id = data.getStringExtra("INGREDIENT_ID")
                if (id != null) {
                    updateIngredient(id)
                }
            }
        }
    }

    /**
     * Unknown ids are ignored, leaving the previous vendor, view text and record unchanged;
     * updateIngredient and updateUnit follow the same pattern.
     */
    private fun updateVendor(vendor: String) {
        val storedVendor = Vendor.instances[vendor]
        if (storedVendor != null) {
            this.vendor = storedVendor
            val textView: TextView = findViewById(R.id.vendor_name)
            textView.setText(storedVendor.name)
            vendorIngredient?.vendor = storedVendor
        }
    }

    private fun updateIngredient(ingredient: String) {
        val storedIngredient = Ingredient.instances[ingredient]
        if (storedIngredient != null) {
            this.ingredient = storedIngredient
            val textView: TextView = findViewById(R.id.ingredient_name)
            textView.setText(storedIngredient.name)
            vendorIngredient?.ingredient = storedIngredient
        }
    }

    private fun updateUnit(unit: String) {
        val storedUnit = Unit.getUnit(unit)
        if (storedUnit != null) {
            this.unit = storedUnit
            val textView: TextView = findViewById(R.id.unit)
            textView.setText(storedUnit.name)
            vendorIngredient?.displayUnit = storedUnit
        }
    }

    private fun presentVendorSelect() {
        val intent = Intent(this, VendorListActivity::class.java)
        startActivityForResult(intent, PICK_VENDOR_REQUEST)
    }

    private fun presentIngredientSelect() {
        val intent = Intent(this, IngredientListActivity::class.java)
        startActivityForResult(intent, PICK_INGREDIENT_REQUEST)
    }

    /**
     * Passes the current ingredient id, which may be null, so the unit picker can take the
     * ingredient into account.
     */
    private fun presentUnitSelect() {
        val ingredientID = ingredient?.id
        val intent = Intent(this, UnitSelectActivity::class.java)
        intent.putExtra("INGREDIENT_ID", ingredientID)
        startActivityForResult(intent, PICK_UNIT_REQUEST)
    }

}

/**
 * Turns off grouping so the text can be parsed back by amount(); the default NumberFormat keeps at
 * most three fraction digits, so 2.34567 is shown as 2.346 and 1234.5 as 1234.5 in an English
 * locale.
 */
fun EditText.setAmount(amount: BigDecimal) {
    val format = NumberFormat.getInstance()
    format.setGroupingUsed(false)
    setText(format.format(amount))
}

/**
 * Returns null for empty or whitespace-only text instead of an empty string.
 */
fun EditText.text(): String? {
    return text?.let { text ->
        if (text.isBlank()) {
            null
        } else {
            text.toString()
        }
    }
}

/**
 * Parses in the default locale and returns null for blank text or when both attempts fail.
 */
fun EditText.amount(): BigDecimal? {
    return text?.let { text ->
        if (text.isBlank()) {
            null
        } else {
            try {
                // With setParseBigDecimal the result is an exact BigDecimal, so "0.1" stays 0.1
                // instead of passing through a double; parsing stops at the first character it
                // cannot use, so "12abc" gives 12.
                val format = DecimalFormat.getInstance() as DecimalFormat
                format.setParseBigDecimal(true)
                format.parse(text.toString()) as BigDecimal
            } catch (e: Exception) {
                try {
                    // The fallback goes through a double, so the value may carry binary rounding
                    // digits, for example 0.1 becomes 0.1000000000000000055511151231257827...
                    BigDecimal(NumberFormat.getInstance().parse(text.toString()).toDouble())
                } catch (e2: Exception) {
                    null
                }
            }
        }
    }
}

/**
 * Request codes passed to startActivityForResult; they only need to be distinct, and this activity
 * uses the first three.
 */
const val PICK_UNIT_REQUEST = 0

const val PICK_VENDOR_REQUEST = 1
const val PICK_INGREDIENT_REQUEST = 2
const val EDIT_PRICE_REQUEST = 3
const val PICK_VENDOR_INGREDIENT_REQUEST = 4

const val PICK_UNIT_OF_VOLUME_REQUEST = 5
const val PICK_UNIT_OF_MASS_REQUEST = 6
const val EDIT_UNIT_REQUEST = 7
const val EDIT_INGREDIENT_REQUEST = 8

const val EDIT_VENDOR_REQUEST = 9
const val EDIT_RECIPE_REQUEST = 10
const val PICK_RECIPE_REQUEST = 11
const val EDIT_RECIPE_INGREDIENT_REQUEST = 12

const val EDIT_SUB_RECIPE_REQUEST = 13
const val PICK_INVENTORY_LOCATION_REQUEST = 14
const val EDIT_MENU_ITEM_REQUEST = 15
const val EDIT_MENU_ITEM_INGREDIENT_REQUEST = 16

const val EDIT_MENU_ITEM_RECIPE_REQUEST = 17
const val PICK_SHIPPING_LOCATION_REQUEST = 18
const val EDIT_SHIPPING_LOCATION_REQUEST = 19
const val CREATE_ORDER_REQUEST = 20

const val SELECT_ORDER_ITEMS_REQUEST = 21
const val ORDER_FINALIZE_REQUEST = 22
const val EDIT_VENDOR_PROFILE_REQUEST = 23
const val ORDER_FINALIZE_VIEW_ITEMS_REQUEST = 24

const val EDIT_INGREDIENT_DETAILS_REQUEST = 25
const val EDIT_DENSITY_REQUEST = 26
const val PICK_PREFERRED_PRICE_REQUEST = 27
const val EDIT_RECIPE_DETAILS_REQUEST = 28
const val EDIT_YIELD_REQUEST = 29
const val EDIT_RECIPE_UNITS_REQUEST = 30
const val SYNC_REQUEST = 31

/**
 * Intent extra keys that a caller sets to true to fix the ingredient or vendor and hide its
 * picker.
 */
const val LOCK_INGREDIENT = "lock_ingredient"
const val LOCK_VENDOR = "lock_vendor"
