/*
 * Base class for entities that carry an amount and a display unit id. They can be built from a
 * database cursor, a JSON object or direct values, and are written back through contentValues and
 * serialize. The cursor path reads COLUMN_NAME_AMOUNT and COLUMN_NAME_DISPLAY_UNIT_ID, and the
 * JSON path reads amountKey and KEY_DISPLAY_UNIT_ID; both write paths emit those same names.
 * Subclasses supply the name used for ordering and the food cost that formattedFoodCost renders.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor

import java.math.BigDecimal
import java.sql.Timestamp
import java.text.NumberFormat

import org.json.JSONException
import org.json.JSONObject

abstract class Component : Entity, UnitRelationship, DisplayAmountable, Comparable<Component> {

    enum class FoodCostCalculationIssue {
        PRICELESS,
        UNCONVERTIBLE,
        GENERIC
    }

    final override var amount: BigDecimal
    /**
     * Open so subclasses can use a different JSON key; the JSON constructor and serialize both go
     * through it, keeping reading and writing in step.
     */
    open val amountKey = KEY_AMOUNT
    final override var displayUnitID: String

    abstract fun getComponentName(): String?

    constructor(id: String,
                amount: BigDecimal,
                displayUnitID: String,
                lastUpdated: Timestamp): super(id = id, lastUpdated = lastUpdated) {
        this.amount = amount
        this.displayUnitID = displayUnitID
    }

    /**
     * When isDisplayAmount is true, the given amount is multiplied by the display unit's amount,
     * so 2 with a unit amount of 1000 stores 2000; if displayUnit or the product is null, the
     * amount is kept as given.
     */
    constructor(amount: BigDecimal, isDisplayAmount: Boolean = false, displayUnitID: String): super() {
        this.displayUnitID = displayUnitID
        this.amount =
            if (isDisplayAmount) amount.amountFromDisplayAmount() ?: amount
            else amount
    }

    constructor(cursor: Cursor): super(cursor) {
        val amountIndex = cursor.getColumnIndex(COLUMN_NAME_AMOUNT)
        // The amount column is read as text and parsed to BigDecimal, keeping its exact digits; a
        // non-numeric value throws.
        amount = cursor.getString(amountIndex).toBigDecimal()

        val displayUnitIDIndex = cursor.getColumnIndex(COLUMN_NAME_DISPLAY_UNIT_ID)
        displayUnitID = cursor.getString(displayUnitIDIndex)
    }

    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject): super(jsonObject) {
        // isNull is also true for an absent key, so a missing or null amount or unit id stops
        // construction with a plain Exception rather than a JSONException.
        if (jsonObject.isNull(amountKey) || jsonObject.isNull(KEY_DISPLAY_UNIT_ID))
            throw Exception("component $id is missing amount")

        amount = jsonObject.getString(amountKey).toBigDecimal()
        displayUnitID = jsonObject.getString(KEY_DISPLAY_UNIT_ID)
    }

    override fun contentValues(): ContentValues {
        val values = super.contentValues()
        values.put(COLUMN_NAME_AMOUNT, amount)
        values.put(COLUMN_NAME_DISPLAY_UNIT_ID, displayUnitID)
        return values
    }

    abstract fun amountUnadjustedForEdiblePortion(): BigDecimal?

    abstract fun amountAdjustedForEdiblePortion(): Boolean

    /**
     * Formats with the default locale's currency format and returns null when foodCost returns
     * null.
     */
    fun formattedFoodCost(): String? = foodCost()?.let { NumberFormat.getCurrencyInstance().format(it) }

    /**
     * Orders by component name; when either name is null the result is -1.
     */
    override fun compareTo(other: Component): Int =
        other.getComponentName()?.let { comparableName ->
            getComponentName()?.compareTo(comparableName)
        } ?: -1

    internal abstract fun conversionIssue(): FoodCostCalculationIssue?

    abstract fun foodCost(): BigDecimal?

    abstract fun adjustedDisplayAmount(): BigDecimal?

    @Throws(JSONException::class)
    override fun serialize(): JSONObject {
        val json = super.serialize()
        json.putBigDecimal(amountKey, amount)
        // Writes the full display unit object, and only when displayUnit is non-null; the id always,
        // which the JSON constructor reads.
        displayUnit?.let { json.put(KEY_DISPLAY_UNIT, it.serialize()) }
        json.put(KEY_DISPLAY_UNIT_ID, displayUnitID)
        return json
    }

    // Scales an amount given in the display unit by that unit's amount.
    private fun BigDecimal.amountFromDisplayAmount(): BigDecimal? =
            displayUnit?.let { safeMultiply(this, it.amount) }
}
