/*
 * Adds the four volume and mass columns that AbstractUnit reads from cursors and writes to
 * ContentValues.
 */
package com.dordator.fillet

abstract class AbstractUnitHelper<T : AbstractUnit>(tableName: String,tag: String): UnitHelper<T>(tableName, tag) {
	override fun columns(): MutableSet<String> {
		val ret = super.columns()
		ret.add("volume")
		ret.add("volume_display_unit_id")
		ret.add("mass")
		ret.add("mass_display_unit_id")
		return ret
	}
}
