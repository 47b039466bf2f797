@file:JvmName("PriceActivityKt")

package com.dordator.fillet

import android.widget.EditText
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Grouping is off so the text reads back through amount() without separators. For example, 1234.5
 * shows as "1234.5" rather than "1,234.5" in a US locale.
 */
fun EditText.setAmount(amount: BigDecimal) {
    val format = NumberFormat.getInstance()
    format.setGroupingUsed(false)
    setText(format.format(amount))
}

/**
 * Blank or whitespace-only text counts as no value.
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
 * Parses in the default locale and returns null for blank or unparsable text. Text after a leading
 * number is ignored, so "12kg" gives 12.
 */
fun EditText.amount(): BigDecimal? {
    return text?.let { text ->
        if (text.isBlank()) {
            null
        } else {
            try {
                val format = DecimalFormat.getInstance() as DecimalFormat
                // Parsing straight to BigDecimal keeps the typed digits exact.
                format.setParseBigDecimal(true)
                format.parse(text.toString()) as BigDecimal
            } catch (e: Exception) {
                try {
                    // This fallback goes through a double and keeps its binary rounding, so 0.1
                    // becomes 0.1000000000000000055511151231257827...
                    BigDecimal(NumberFormat.getInstance().parse(text.toString()).toDouble())
                } catch (e2: Exception) {
                    null
                }
            }
        }
    }
}

/**
 * These are request codes for startActivityForResult. Each must be distinct and non-negative for a
 * result to be delivered and told apart.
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
 * These are intent extra keys. A true value locks the matching field when its ID resolves.
 */
const val LOCK_INGREDIENT = "lock_ingredient"
const val LOCK_VENDOR = "lock_vendor"
