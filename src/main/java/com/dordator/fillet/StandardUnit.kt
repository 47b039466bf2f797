/*
 * Defines the fixed set of built-in measuring units, each a StandardUnit holding a flag for volume
 * versus mass and its size in millilitres or grams. They are built once in the companion's init
 * and looked up by id through standardUnits. conversionFactor first defers to the superclass and,
 * failing that, derives a factor against another standard unit or an AbstractUnit, using a density
 * to bridge mass and volume. The units live only in code, so the database and JSON factories,
 * remote snapshot lookup, table creation and addToMemory all throw, while serialize still writes
 * them out.
 */
package com.dordator.fillet

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.math.BigDecimal
import java.sql.Timestamp
import org.json.JSONArray
import org.json.JSONObject

class StandardUnit: Unit {
    /**
     * True for volume units and false for mass units; it decides which side of a destination's
     * entries conversionFactor reads.
     */
    private val volumetric: Boolean
    override val amount: BigDecimal

    /**
     * Keeps a caller-supplied timestamp and, unlike the internal constructor, does not check that
     * amount is positive.
     */
    private constructor(id: String, name: String, isVolumetric: Boolean, amount: BigDecimal, lastUpdated: Timestamp):
            super(id, name, lastUpdated) {
        this.volumetric = isVolumetric
        this.amount = amount
    }

    /**
     * Every unit built here gets Timestamp(0) as its last update, and a zero or negative amount
     * throws before the field is set, so each catalogue entry has amount > 0.
     */
    internal constructor(id: String, name: String, isVolumetric: Boolean, amount: BigDecimal):
            super(id, name, Timestamp(0)) {
        this.volumetric = isVolumetric
        if (amount.signum() != 1) throw Exception("amount must be positive")
        this.amount = amount
    }


    fun isVolumetric(): Boolean {
        return volumetric
    }

    /**
     * Returns null when no factor can be derived, for example when a mass unit and a volume unit
     * meet with no density.
     */
    override fun conversionFactor(destination: Unit, density: BigDecimal?): BigDecimal? {
        // A factor from the superclass wins, and the rest only runs when it gives null.
        super.conversionFactor(destination, density)?.let {
            return it
        }

        // If the destination is a standard unit.
        if (destination is StandardUnit){
            val sourceVolumetric = this.volumetric
            val destinationVolumetric = destination.isVolumetric()
            // Two units of the same kind yield 1 here whatever their amounts. Mixed kinds need
            // density: volume-to-mass returns density itself and mass-to-volume returns its
            // reciprocal, so with density 0.5 a mass source gets 1/0.5 = 2.
            val standardiserFactor = if (sourceVolumetric == destinationVolumetric) {
                BigDecimal.ONE
            } else {
                //if one unit is massey and the otehr isn't, then we need a density value.
                if (density != null){
                    //eg, we are going from volume to mass
                    if (sourceVolumetric) {
                        density
                    } else {
                        safeDivide(BigDecimal.ONE, density)
                    }
                } else null
            }
            return standardiserFactor
        }

        // Any other destination has to be an AbstractUnit.
        if (!(destination is AbstractUnit)) throw Exception("unsupported unit type")
        var destinationMass: BigDecimal? = null
        var destinationVolume: BigDecimal? = null
        // These hold the destination's mass and volume entries.
        destination.mass?.let {
            destinationMass = it
        }
        destination.volume?.let {
            destinationVolume = it
        }

        // Fills in whichever of mass or volume is missing from the other one and the density, with
        // mass = density × volume and volume = mass / density. When both or neither are set, or
        // density is null, they stay as they were.
        if (density != null && destinationVolume != null && destinationMass == null) {
            destinationMass = safeMultiply(density, destinationVolume!!)
        } else if (density != null && destinationMass != null && destinationVolume == null) {
            destinationVolume = safeDivide(destinationMass!!, density)
        }

        // Chooses the entry that matches this unit's kind, so a mass unit facing only a volume
        // entry and no density ends as null.
        val standardiserFactor = if (destinationVolume != null && volumetric) {
            // Volumetric unit and volume entries.
            destinationVolume
        } else if (destinationMass != null && !volumetric) {
            // Mass unit and mass entries.
            destinationMass
        } else {
            // Somehow mismatched entry.
            null
        }
        // The factor is the reciprocal of the chosen entry: a mass unit against an entry with
        // volume 50 and density 2 gets mass 100 and returns 1/100.
        if (standardiserFactor != null) {
            return safeDivide(BigDecimal.ONE, standardiserFactor)
        } else {
            return null
        }
    }

    /**
     * Extends the superclass JSON with the kind flag and the amount; nothing reads them back here,
     * since the JSON factory throws.
     */
    override fun serialize(): JSONObject {
        val jsonObject = super.serialize()
        jsonObject.put(KEY_IS_VOLUMETRIC, this.volumetric)
        jsonObject.putBigDecimal("amount", this.amount)

        return jsonObject
    }

    internal override fun addToMemory() {
        throw Exception("calling addToMemory on Standard Unit")
    }

    override fun childRelationships(): Set<Entity> {
        return setOf()
    }

    override fun getCompanion(): EntityHelper<out Entity> {
        return Companion
    }

    /**
     * Table and type names go to the helper, yet createTable and both factories throw, so these
     * units are never loaded from storage.
     */
    companion object: EntityHelper<StandardUnit>("unit_standard", "StandardUnit") {
        override fun createTable(db: SQLiteDatabase) {
            throw Exception("calling createTable on Standard Unit")
        }

        val standardUnits: Map<String, StandardUnit>
        private const val gramsID = "56538717-de89-488b-9e1f-1057283a8815"
        private const val kilogramsID = "6fb7bb06-cb17-4bce-9ec8-ab52e0b50f70"
        /**
         * These getters use !! and would throw if their id were missing from standardUnits; each
         * of the four ids is a key in init.
         */
        val baseUnitOfMass: StandardUnit
            get() {
                return standardUnits[gramsID]!!
            }
        val displayUnitOfMass: StandardUnit
            get() {
                return standardUnits[kilogramsID]!!
            }
        private const val milliliterID = "c579c5c4-9752-414d-87e4-35d11418674f"
        private const val litreID = "4b4cf474-a4f9-4e29-8d61-b9586efdf776"
        val baseUnitOfVolume: StandardUnit
            get() {
                return standardUnits[milliliterID]!!
            }
        val displayUnitOfVolume: StandardUnit
            get() {
                return standardUnits[litreID]!!
            }

        private const val KEY_IS_VOLUMETRIC = "isVolumetric"

        /**
         * Runs once when the companion is initialised, and each key equals the id given to its
         * unit, so standardUnits[id].id == id.
         */
        init {
            // Amounts are in millilitres for volumetric units and in grams for mass units.
            standardUnits = hashMapOf(
                Pair("7e772dbf-9bd9-4ada-ae62-3fe1fb7aff39", StandardUnit("7e772dbf-9bd9-4ada-ae62-3fe1fb7aff39", "tsp", true, BigDecimal(4.92892159))),
                Pair("3422de01-f48f-4cb3-9ac9-9c3725172e80", StandardUnit("3422de01-f48f-4cb3-9ac9-9c3725172e80", "tbsp", true, BigDecimal(14.7867648))),
                Pair("32ecf27c-3814-43f8-91a8-bee23d2cbce4", StandardUnit("32ecf27c-3814-43f8-91a8-bee23d2cbce4", "fl oz", true, BigDecimal(29.5735296))),
                Pair("48f96975-9852-415b-9216-5386c7572f11", StandardUnit("48f96975-9852-415b-9216-5386c7572f11", "cup", true, BigDecimal(240))),
                Pair("218a46d9-9d36-4dd1-a388-b58c4f77c8f3", StandardUnit("218a46d9-9d36-4dd1-a388-b58c4f77c8f3", "pt", true, BigDecimal(473.176473))),
                Pair("057a5c4f-6a40-48d9-86ac-a2fe8e1b0a63", StandardUnit("057a5c4f-6a40-48d9-86ac-a2fe8e1b0a63", "qt", true, BigDecimal(946.352946))),
                Pair("ce7f6d55-91c2-4e0c-9201-35c66106eedb", StandardUnit("ce7f6d55-91c2-4e0c-9201-35c66106eedb", "gal", true, BigDecimal(3785.41178))),
                Pair(litreID, StandardUnit(litreID, "L", true, BigDecimal(1000))),
                Pair(milliliterID, StandardUnit(milliliterID, "mL", true, BigDecimal.ONE)),
                Pair("780be1b1-547f-4c2f-af19-1ac9372e8d24", StandardUnit("780be1b1-547f-4c2f-af19-1ac9372e8d24", "dL", true, BigDecimal(100))),
                Pair("8936d329-0bff-448a-b2b8-91eed20832be", StandardUnit("8936d329-0bff-448a-b2b8-91eed20832be", "lb", false, BigDecimal(453.592))),
                Pair("d6fecd6d-bf0f-4652-8098-f66cd2b869bd", StandardUnit("d6fecd6d-bf0f-4652-8098-f66cd2b869bd", "oz", false, BigDecimal(28.3495))),
                Pair("52beb9ec-ab92-4733-86f1-23fc905dfab7", StandardUnit("52beb9ec-ab92-4733-86f1-23fc905dfab7", "mcg", false, BigDecimal(0.000001))),
                Pair("fb449e65-d775-4707-8f47-749c197b2daf", StandardUnit("fb449e65-d775-4707-8f47-749c197b2daf", "mg", false, BigDecimal(0.001))),
                Pair(kilogramsID, StandardUnit(kilogramsID, "kg", false, BigDecimal(1000))),
                Pair(gramsID, StandardUnit(gramsID, "g", false, BigDecimal.ONE))
            )
        }

        /**
         * Like createTable, the remaining overrides throw: standard units are never rebuilt from
         * JSON, from cursors or from a remote snapshot.
         */
        override fun factory(jsonObject: JSONObject): StandardUnit {
            throw Exception("calling JSONObject factory on Standard Unit")
        }

        override fun factory(cursor: Cursor): StandardUnit {
            throw Exception("calling Cursor factory on Standard Unit")
        }

        override fun remoteObjectsFromSnapshot(snapshot: JSONObject): JSONArray {
            throw Exception("calling remoteObjectsFromSnapshot on Standard Unit")
        }
    }
}
