/*
 * Holds the headlamp photometry settings: four beam types, nominal inclination percentages for the
 * low and fog beams, and a market type, serialised by Gson under short keys. Instances can only
 * come from the nested Builder, because the constructor is private. The caller assigns the
 * Builder's vars and calls build(), which requires all seven values and fails on the first missing
 * one. Each build() call reads the Builder's current values, so one Builder can produce several
 * beams that differ in whichever fields were changed between calls.
 */
package com.velnelin.cloud.industry4.models.devices.elight

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamMarketType
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamType

data class ElightPhotometryBeam private constructor(
    @SerializedName(value = "btsm")
    val smartBeamType: ElightBeamType,
    @SerializedName(value = "bthi")
    val highBeamType: ElightBeamType,
    @SerializedName(value = "btlw")
    val lowBeamType: ElightBeamType,
    @SerializedName(value = "btfg")
    val fogBeamType: ElightBeamType,
    @SerializedName(value = "tllw")
    val lowBeamNominalInclinationPercentage: Double,
    @SerializedName(value = "tlfg")
    val fogBeamNominalInclinationPercentage: Double,
    @SerializedName(value = "mt")
    val marketType: ElightBeamMarketType
) {
    companion object {
        /**
         * Every field starts as null, so each one must be assigned before build() succeeds.
         */
        class Builder {
            var smartBeamType: ElightBeamType? = null
            var highBeamType: ElightBeamType? = null
            var lowBeamType: ElightBeamType? = null
            var fogBeamType: ElightBeamType? = null
            var lowBeamNominalInclinationPercentage: Double? = null
            var fogBeamNominalInclinationPercentage: Double? = null
            var marketType: ElightBeamMarketType? = null

            /**
             * The checks are for presence only; an inclination value passes whatever its range or
             * sign, including NaN. The fields are checked in declaration order, so an exception
             * always reports the earliest unset one, for example the smart beam type before the
             * market type.
             */
            fun build(): ElightPhotometryBeam {
                requireNotNull(this.smartBeamType) {
                    "Smart beam type cannot be null"
                }

                requireNotNull(this.highBeamType) {
                    "High beam type cannot be null"
                }

                requireNotNull(this.lowBeamType) {
                    "Low beam type cannot be null"
                }

                requireNotNull(this.fogBeamType) {
                    "Fog beam type cannot be null"
                }

                requireNotNull(this.lowBeamNominalInclinationPercentage) {
                    "Low beam nominal inclination cannot be null"
                }

                requireNotNull(this.fogBeamNominalInclinationPercentage) {
                    "Fog beam nominal inclination cannot be null"
                }

                requireNotNull(this.marketType) {
                    "Market type cannot be null"
                }

                // The !! operators repeat the checks above because the mutable var properties
                // cannot be smart-cast.
                return ElightPhotometryBeam(
                    smartBeamType = this.smartBeamType!!,
                    highBeamType = this.highBeamType!!,
                    lowBeamType = this.lowBeamType!!,
                    fogBeamType = this.fogBeamType!!,
                    lowBeamNominalInclinationPercentage = this.lowBeamNominalInclinationPercentage!!,
                    fogBeamNominalInclinationPercentage = this.fogBeamNominalInclinationPercentage!!,
                    marketType = this.marketType!!
                )
            }
        }
    }
}
