/*
 * Holds the vehicle data carried in cloud messages: a required selection block plus an optional
 * VIN, engine code and plate. Gson serializes these under the short keys given in @SerializedName.
 * The constructor is private, so code outside the class builds instances through the nested
 * Builder: set its mutable properties, then call build.
 */
package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.diagnosis.DiagnosisVehicleVin

/**
 * Represents the infos associated with a specific vehicle.
 *
 * @property vehicleSelectionInfo Vehicle selection infos
 * @property vehicleVinInfo VIN data from diagnosis
 * @property engineCode Engine Code
 * @property plate Plate number
 */
data class BaseVehicleInfo private constructor(
        @SerializedName("sel")
        val vehicleSelectionInfo: BaseVehicleSelectionInfo,
        @SerializedName("vin")
        val vehicleVinInfo: DiagnosisVehicleVin? = null,
        @SerializedName("cmot")
        val engineCode: String? = null,
        @SerializedName("plate")
        val plate: String? = null
) {
    companion object {
        class Builder {
            var vehicleSelectionInfo: BaseVehicleSelectionInfo? = null
            var vehicleVinInfo: DiagnosisVehicleVin? = null
            var engineCode: String? = null
            var plate: String? = null

            fun build(): BaseVehicleInfo {
                // build checks the one required field and throws IllegalArgumentException when it
                // was never set. The other fields may stay null; for example, a Builder given only
                // selection info yields null VIN, engine code and plate.
                if (vehicleSelectionInfo == null) {
                    throw IllegalArgumentException("Vehicle selection info cannot be null")
                }
                return BaseVehicleInfo(
                        vehicleSelectionInfo = vehicleSelectionInfo!!,
                        vehicleVinInfo = vehicleVinInfo,
                        engineCode = engineCode,
                        plate = plate
                )
            }
        }
    }
}
