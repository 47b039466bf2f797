/*
 * Holds database-wide sync helpers and the shared column and JSON key names. Both SQLiteDatabase
 * extensions walk every helper returned by databaseEntities(). One marks each row in every table
 * as synced, and the other reports whether any row in any table is still unsynced. COLUMN_NAME_*
 * constants name SQLite columns in snake case, while KEY_* constants name JSON fields in camel
 * case, so one field often has a constant of each kind, such as COLUMN_NAME_DISPLAY_UNIT_ID and
 * KEY_DISPLAY_UNIT_ID.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Sets is_synced to 1 on all rows of each entity table; the null where clause and arguments make
 * every update unconditional. Tables are updated one after another outside any transaction, so an
 * exception part way leaves the earlier tables already marked.
 */
fun SQLiteDatabase.setAllSynced() {
    val tableNames = databaseEntities().map { it.tableName }
    for (tn in tableNames) {
        val cv = ContentValues()
        cv.put(COLUMN_NAME_IS_SYNCED, 1)
        this.update(tn, cv, null, null)
    }
}

/**
 * Counts the rows whose is_synced equals the bound value "0" in each table and returns false at
 * the first table that has any. It returns true only when no table has such a row, which includes
 * the case of an empty entity list.
 */
fun SQLiteDatabase.allLocalInstancesSyncedToServer(): Boolean {
    for (helper in databaseEntities()) {
        val count = DatabaseUtils.queryNumEntries(this, helper.tableName, "$COLUMN_NAME_IS_SYNCED = ?", arrayOf("0"))

        if (count > 0) {
            return false
        }
    }

    return true
}

const val ACTION_SYNC = "fillet.intent.action.VIEW"

const val COLUMN_NAME_ID = "id"
const val COLUMN_NAME_TIMESTAMP = "timestamp"
const val COLUMN_NAME_LAST_UPDATED = "last_updated"

const val COLUMN_NAME_ADDRESS = "address"
/**
 * Component writes its amount here in contentValues, and its cursor constructor parses the stored
 * text back to BigDecimal.
 */
const val COLUMN_NAME_AMOUNT = "amount"
const val COLUMN_NAME_DEFAULT_UNIT_ID = "default_unit"
const val COLUMN_NAME_DENSITY = "density"
const val COLUMN_NAME_DENSITY_MASS_DISPLAY_UNIT_ID = "density_mass_display_unit"
const val COLUMN_NAME_DENSITY_VOLUME_DISPLAY_UNIT_ID = "density_volume_display_unit"
const val COLUMN_NAME_DENSITY_DISPLAY_AMOUNT = "density_display_amount"
const val COLUMN_NAME_DISPLAY_AMOUNT = "display_amount"
/**
 * Read by the Component cursor constructor, written by contentValues and added to the column set
 * by ComponentHelper.columns.
 */
const val COLUMN_NAME_DISPLAY_UNIT_ID = "display_unit_id"
const val COLUMN_NAME_EDIBLE_PORTION = "edible_portion"
const val COLUMN_NAME_EMAIL = "email"
const val COLUMN_NAME_GROUPS = "groups"
const val COLUMN_NAME_INGREDIENT_ID = "ingredient_id"
const val COLUMN_NAME_IS_ON_SPECIAL = "is_on_special"
/**
 * setAllSynced writes 1 to this column for every row, and allLocalInstancesSyncedToServer counts
 * the rows holding 0.
 */
const val COLUMN_NAME_IS_SYNCED = "is_synced"
const val COLUMN_NAME_MASS = "mass"
const val COLUMN_NAME_MASS_DISPLAY_UNIT_ID = "mass_display_unit_id"
const val COLUMN_NAME_MENU_ITEM_ID = "menu_item_id"
const val COLUMN_NAME_NAME = "name"
const val COLUMN_NAME_NOTES = "notes"
const val COLUMN_NAME_PHONE = "phone"
const val COLUMN_NAME_PRICE = "price"
const val COLUMN_NAME_VENDOR_ID = "vendor_id"
const val COLUMN_NAME_RECIPE_ID = "recipe_id"
const val COLUMN_NAME_SOURCE_ID = "source_id"
const val COLUMN_NAME_UPC = "upc"
const val COLUMN_NAME_VOLUME = "volume"
const val COLUMN_NAME_VOLUME_DISPLAY_UNIT_ID = "volume_display_unit_id"
const val COLUMN_NAME_YIELD = "yield"
const val COLUMN_NAME_YIELD_UNIT_ID = "yield_unit_id"
const val COLUMN_NAME_LOCATION_ID = "location_id"
const val COLUMN_NAME_PREFERRED_VENDOR_INGREDIENT_ID = "preferred_vendor_ingredient_id"
const val COLUMN_NAME_SPECIAL_PRICE = "special_price"

/**
 * JSON field names are in camel case, unlike the column names, with KEY_MENU_SHOW_USERNAME as the
 * one exception using underscores.
 */
const val KEY_ADDRESS = "address"
/**
 * Default value of Component.amountKey; a subclass that overrides amountKey reads and writes its
 * amount under another key instead.
 */
const val KEY_AMOUNT = "amount"
const val KEY_BUSINESS_NAME = "businessName"
const val KEY_BUYER = "buyer"
const val KEY_COST = "cost"
const val KEY_COUNTRY = "country"
const val KEY_CURRENCY_CODE = "currencyCode"
const val KEY_DATE_CREATED = "dateCreated"
const val KEY_DEFAULT_UNIT = "defaultUnit"
const val KEY_DEFAULT_UNIT_ID = "defaultUnitId"
const val KEY_DENSITY = "density"
const val KEY_DENSITY_DISPLAY_AMOUNT = "densityDisplayAmount"
const val KEY_DENSITY_MASS_DISPLAY_UNIT = "densityMassDisplayUnit"
const val KEY_DENSITY_MASS_DISPLAY_UNIT_ID = "densityMassDisplayUnitId"
const val KEY_DENSITY_VOLUME_DISPLAY_UNIT = "densityVolumeDisplayUnit"
const val KEY_DENSITY_VOLUME_DISPLAY_UNIT_ID = "densityVolumeDisplayUnitId"
const val KEY_DESTINATION = "destination"
const val KEY_DESTINATION_ID = "destinationId"
const val KEY_DISPLAY_AMOUNT = "displayAmount"
/**
 * Key under which Component.serialize nests the whole display unit object when displayUnit is
 * non-null; the JSON constructor does not read it.
 */
const val KEY_DISPLAY_UNIT = "displayUnit"
/**
 * The Component JSON constructor reads this key; serialize writes it beside the unit object under
 * KEY_DISPLAY_UNIT.
 */
const val KEY_DISPLAY_UNIT_ID = "displayUnitId"
const val KEY_EDIBLE_PORTION = "ediblePortion"
const val KEY_EMAIL = "email"
const val KEY_FIRST_NAME = "firstName"
const val KEY_GROUPS = "groups"
const val KEY_ID = "id"
const val KEY_INGREDIENTS = "ingredients"
const val KEY_INGREDIENT_ID = "ingredientId"
const val KEY_INGREDIENT_NAME = "ingredientName"
const val KEY_IS_ADMIN = "isAdmin"
const val KEY_IS_ON_SPECIAL = "isOnSpecial"
const val KEY_IS_READ_ONLY = "isReadOnly"
const val KEY_IS_SELLER = "isSeller"
const val KEY_ITEMS = "items"
const val KEY_ITEM_COUNT = "itemCount"
const val KEY_LANGUAGE = "language"
const val KEY_LAST_NAME = "lastName"
const val KEY_LAST_UPDATED = "lastUpdated"
const val KEY_LOCATION_ID = "locationId"
const val KEY_MASS = "mass"
const val KEY_MASS_DISPLAY_UNIT = "massDisplayUnit"
const val KEY_MASS_DISPLAY_UNIT_ID = "massDisplayUnitId"
const val KEY_MENU_ITEM_ID = "menuItemId"
const val KEY_MENU_SHOW_USERNAME = "menu_show_username"
const val KEY_MESSAGE = "message"
const val KEY_NAME = "name"
const val KEY_NOTES = "notes"
const val KEY_PHONE = "phone"
const val KEY_PHOTO = "photo"
const val KEY_PREFERRED_VENDOR_INGREDIENT = "preferredVendorIngredient"
const val KEY_PREFERRED_VENDOR_INGREDIENT_ID = "preferredVendorIngredientId"
const val KEY_PRICE = "price"
/**
 * Shares its value with KEY_INGREDIENTS, so both constants name the same JSON field.
 */
const val KEY_PRICES = "ingredients"
const val KEY_PRICE_AMOUNT = "priceAmount"
const val KEY_PRICE_ID = "priceId"
const val KEY_PRICE_UNIT_ID = "priceUnitId"
const val KEY_PRICE_UNIT_NAME = "priceUnitName"
const val KEY_PUBLIC = "public"
const val KEY_RECIPES = "recipes"
const val KEY_RECIPE_ID = "recipeId"
const val KEY_REFERENCE = "reference"
const val KEY_SELLER_PRICES_PUBLIC = "sellerPricesPublic"
const val KEY_SERVINGS = "servings"
const val KEY_SOURCE_ID = "sourceId"
const val KEY_SPECIAL_PRICE = "specialPrice"
const val KEY_STATUS = "status"
const val KEY_SUBSCRIBED = "subscribed"
const val KEY_SUBTOTAL = "subtotal"
const val KEY_SUB_RECIPES = "subRecipes"
const val KEY_TAX = "tax"
const val KEY_TIMESTAMP = "timestamp"
const val KEY_TOTAL = "total"
const val KEY_UNIT_ID = "unitId"
const val KEY_UNIT_NAME = "unitName"
const val KEY_UPC = "upc"
const val KEY_USERNAME = "username"
const val KEY_UUID = "uuid"
const val KEY_VENDOR_ID = "vendorId"
const val KEY_VENDOR_NAME = "vendorName"
const val KEY_VERIFICATION = "verification"
const val KEY_VERIFIED_EMAIL = "verifiedEmail"
const val KEY_VOLUME = "volume"
const val KEY_VOLUME_DISPLAY_UNIT = "volumeDisplayUnit"
const val KEY_VOLUME_DISPLAY_UNIT_ID = "volumeDisplayUnitId"
const val KEY_YIELD = "yield"
const val KEY_YIELD_UNIT = "yieldUnit"
const val KEY_YIELD_UNIT_ID = "yieldUnitId"
