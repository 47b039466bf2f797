/*
 * Stores a display unit by ID; assigning null keeps the current ID.
 */
package com.dordator.fillet

interface UnitRelationship {

    var displayUnit : Unit?
        get() {
            return Unit.getUnit(displayUnitID)
        }
        set(unit) {
            unit?.let { displayUnitID = it.id }
        }

    var displayUnitID : String
}
