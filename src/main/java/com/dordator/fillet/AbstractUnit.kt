/*
 * Models a unit with an optional volume and mass, each with an optional display unit id that is
 * looked up in StandardUnit.standardUnits. Instances load from a cursor or JSON and are written
 * back through contentValues and serialize. The display getters divide the stored value by the
 * display unit's amount, and the setters multiply it back. conversionFactor tries the superclass
 * first, then compares volumes or masses, using a density to bridge between them.
 */
package com.dordator.fillet

import android.content.ContentValues
import android.database.Cursor

import java.math.BigDecimal
import java.sql.Timestamp

import org.json.JSONObject

abstract class AbstractUnit : Unit {
	var volume: BigDecimal? = null
	private var volumeDisplayUnitID: String? = null
	var mass: BigDecimal? = null
	private var massDisplayUnitID: String? = null

	constructor(cursor: Cursor) : super(cursor) {
		this.volume = cursor.getOptBigDecimal("volume")
		this.volumeDisplayUnitID = cursor.getOptString("volume_display_unit_id")
		this.mass = cursor.getOptBigDecimal("mass")
		this.massDisplayUnitID = cursor.getOptString("mass_display_unit_id")
	}

	/**
	 * Only the "...Id" keys are read here; the extra "volumeDisplayUnit" and "massDisplayUnit"
	 * keys that serialize writes are ignored.
	 */
	constructor(jsonObject: JSONObject) : super(jsonObject) {
		volumeDisplayUnitID = jsonObject.validStringOrNull("volumeDisplayUnitId")
		volume = jsonObject.optBigDecimal("volume")
		massDisplayUnitID = jsonObject.validStringOrNull("massDisplayUnitId")
		mass = jsonObject.optBigDecimal("mass")
	}

	constructor(id: String, name: String, lastUpdated: Timestamp, volume: BigDecimal?, volumeDisplayUnitID: String?, mass: BigDecimal?, massDisplayUnitID: String?): super(id, name, lastUpdated) {
		this.volume = volume
		this.volumeDisplayUnitID = volumeDisplayUnitID
		this.mass = mass
		this.massDisplayUnitID = massDisplayUnitID
	}

	constructor(name: String): super(name) {
		this.volume = null
		this.volumeDisplayUnitID = null
		this.mass = null
		this.massDisplayUnitID = null
	}

	override fun contentValues(): ContentValues {
		val ret = super.contentValues()
		ret.put("volume", volume)
		ret.put("volume_display_unit_id", volumeDisplayUnitID)
		ret.put("mass", mass)
		ret.put("mass_display_unit_id", massDisplayUnitID)
		return ret
	}

	override val amount: BigDecimal get() = BigDecimal.ONE

	fun getVolumeDisplayUnit(): StandardUnit? {
		if (volumeDisplayUnitID != null) {
			return StandardUnit.standardUnits[volumeDisplayUnitID]
		} else {
			return null
		}
	}

	fun setVolumeDisplayUnit(volumeDisplayUnit: StandardUnit?) {
		volumeDisplayUnitID = volumeDisplayUnit?.id
	}

	/**
	 * Returns null when either the display unit or the volume is missing; for example, a volume of
	 * 2 with a display unit of amount 0.5 reads as 4.
	 */
	fun getDisplayVolume(): BigDecimal? {
		getVolumeDisplayUnit()?.amount?.let { amount -> volume?.let { vol -> return safeDivide(vol, amount) } }
		return null
	}

	/**
	 * With no display unit set, the volume becomes null, so set the display unit before the
	 * display volume.
	 */
	fun setDisplayVolume(displayVolume: BigDecimal?) {
		volume = displayVolume?.let { value -> getVolumeDisplayUnit()?.amount?.let { amount -> safeMultiply(amount, value) } }
	}

	fun clearVolume() {
		volume = null
		volumeDisplayUnitID = null
	}

	fun clearMass() {
		mass = null
		massDisplayUnitID = null
	}

	fun getMassDisplayUnit(): StandardUnit? {
		if (massDisplayUnitID != null) {
			return StandardUnit.standardUnits[massDisplayUnitID]
		} else {
			return null
		}
	}

	fun setMassDisplayUnit(massDisplayUnit: StandardUnit?) {
		massDisplayUnitID = massDisplayUnit?.id
	}

	fun getDisplayMass(): BigDecimal? {
		getMassDisplayUnit()?.amount?.let { amount -> mass?.let { mas -> return safeDivide(mas, amount) } }
		return null
	}

	fun setDisplayMass(displayMass: BigDecimal?) {
		mass = displayMass?.let { value -> getMassDisplayUnit()?.amount?.let { amount -> safeMultiply(amount, value) } }
	}

	abstract val parentName: String?

	override fun conversionFactor(destination: Unit, density: BigDecimal?): BigDecimal? {
		// A factor from the superclass takes priority over any volume or mass comparison.
		super.conversionFactor(destination, density)?.let { return it }

		if (destination is AbstractUnit) {
			// Volume is compared before mass, so a source volume of 3 against a destination volume
			// of 1.5 gives 2.
			volume?.let { src_vol -> destination.volume?.let { dst_vol -> return safeDivide(src_vol, dst_vol) } }
			mass?.let { src_mas -> destination.mass?.let { dst_mas -> return safeDivide(src_mas, dst_mas) } }

			// Fall back to converting between volume and mass through the density
			density?.let { destination.volume?.let { dst_vol -> deriveVolume(it)?.let { src_whole_vol -> return safeDivide(src_whole_vol, dst_vol) } } }

			// Second density fallback: a source volume of 2 and a density of 3 derive a mass of 6,
			// which against a destination mass of 4 gives 1.5.
			density?.let { destination.mass?.let { dst_mas -> deriveMass(it)?.let { src_whole_mas -> return safeDivide(src_whole_mas, dst_mas) } } }

			return null
		} else if (destination is StandardUnit) {
			// Against a StandardUnit, the factor is this unit's own volume or mass, whichever the
			// destination measures; the missing one is derived from density only when the other is
			// present.
			var src_vol = volume
			var src_mas = mass
			if (density != null && src_vol != null && src_mas == null) {
				src_mas = safeMultiply(density, src_vol)
			} else if (density != null && src_mas != null && src_vol == null) {
				src_vol = safeDivide(src_mas, density)
			}
			// Zero or negative results become null through takeIf.
			return if (src_vol != null && destination.isVolumetric()) {
				src_vol
			} else if (src_mas != null && !destination.isVolumetric()) {
				src_mas
			} else {
				null
			}?.takeIf{ it.isGreaterThanZero() }
		} else {
			return null
		}
	}

	/**
	 * Mass per volume, or null unless both are set.
	 */
	internal fun deriveDensity(): BigDecimal? {
		volume?.let { vol -> mass?.let { mas -> return safeDivide(mas, vol) } }
		return null
	}

	private fun deriveVolume(density: BigDecimal): BigDecimal? {
		mass?.let{ mas -> return safeDivide(mas, density) }
		return null
	}

	private fun deriveMass(density: BigDecimal): BigDecimal? {
		volume?.let{ vol -> return safeMultiply(density, vol) }
		return null
	}

	override fun serialize(): JSONObject {
		val ret = super.serialize()
		ret.putBigDecimal("volume", volume)
		val volUnit = getVolumeDisplayUnit()
		// Only ids that resolve in standardUnits are written, and each is put under both key
		// names.
		ret.putOpt("volumeDisplayUnit", volUnit?.id)
		ret.putOpt("volumeDisplayUnitId", volUnit?.id)
		ret.putBigDecimal("mass", mass)
		val massUnit = getMassDisplayUnit()
		ret.putOpt("massDisplayUnit", massUnit?.id)
		ret.putOpt("massDisplayUnitId", massUnit?.id)
		return ret
	}
}
