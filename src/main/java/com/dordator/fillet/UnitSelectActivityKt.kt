@file:JvmName("UnitSelectActivityKt")

package com.dordator.fillet

internal const val ORDER_ITEMS = "ORDER_ITEMS"
internal const val ORDER_VENDORS = "ORDER_VENDORS"
internal const val MENU_ITEM_ID = "MENU_ITEM_ID"
/**
 * Shared keys for Intent extras and fragment argument Bundles; sender and receiver must use the
 * same constant.
 */
internal const val UNIT_ID = "UNIT_ID"
internal const val VENDOR_ID = "VENDOR_ID"
internal const val VENDOR_NAME = "VENDOR_NAME"
internal const val INVENTORY_ID = "INVENTORY_ID"
internal const val RECIPE_ID = "RECIPE_ID"
internal const val SOURCE_RECIPE_ID = "SOURCE_RECIPE_ID"
internal const val INGREDIENT_ID = "INGREDIENT_ID"
internal const val MENU_ITEM_RECIPE_ID = "MENU_ITEM_RECIPE_ID"
internal const val MENU_ITEM_INGREDIENT_ID = "MENU_ITEM_INGREDIENT_ID"
internal const val RECIPE_INGREDIENT_ID = "RECIPE_INGREDIENT_ID"
internal const val VENDOR_INGREDIENT_ID = "VENDOR_INGREDIENT_ID"
internal const val UNIT_TYPE = "UNIT_TYPE"
/**
 * The UNIT_TYPE_* values are stored under UNIT_TYPE in saved fragment arguments, so renaming a
 * value breaks fragments restored from saved state.
 */
internal const val UNIT_TYPE_INGREDIENT = "INGREDIENT"
internal const val UNIT_TYPE_RECIPE = "RECIPE"
internal const val UNIT_TYPE_VOLUME = "VOLUME"
internal const val UNIT_TYPE_MASS = "MASS"
internal const val SUB_RECIPE_ID = "SUB_RECIPE_ID"
internal const val INVENTORY_LOCATION_ID = "INVENTORY_LOCATION_ID"
internal const val SHIPPING_LOCATION_ID = "SHIPPING_LOCATION_ID"
internal const val SHIPPING_LOCATION_ADDRESS = "SHIPPING_LOCATION_ADDRESS"
internal const val SHIPPING_LOCATION_COUNTRY = "SHIPPING_LOCATION_COUNTRY"
internal const val SHIPPING_LOCATION_NAME = "SHIPPING_LOCATION_NAME"
