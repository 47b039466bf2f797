/*
 * Base for units of measure. Its companion looks up any unit by id across three registries in
 * turn. Its default conversion only relates a unit to itself, and subclasses can override it.
 */
package com.dordator.fillet

import android.database.Cursor
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONObject

abstract class Unit : NameableEntity {
    companion object {
        fun getUnit(id: String): Unit? {
            // The first registry that holds the id wins: standard units, then ingredient units,
            // then recipe units. It returns null when none does.
            return StandardUnit.standardUnits[id] ?: IngredientUnit.instances[id]
            ?: RecipeUnit.instances[id]
        }
    }

    constructor(id: String, name: String, lastUpdated: Timestamp): super(id, name, lastUpdated)
    constructor(jsonObject: JSONObject): super(jsonObject)
    constructor(cursor: Cursor): super(cursor)
    constructor(name: String): super(name)

    open fun conversionFactor(destination: Unit, density: BigDecimal? = null): BigDecimal? {
        // A unit converts to itself with factor 1. Any other target gives null, meaning no known
        // factor, and density is ignored at this level.
        return if (this == destination) BigDecimal.ONE else null
    }

    override fun toString(): String {
        return "$name ($amount)"
    }

    abstract val amount: BigDecimal
}
