/*
 * Holds the selection data for a vehicle: a required vehicle variant plus an optional system
 * variant and system code. Gson writes these under the keys vv, vi and imp. Because the
 * constructor is private, instances come from the nested Builder.
 */
package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.SerializedName

/**
 * Represents the selection infos associated with a specific vehicle.
 *
 * @property vehicleVariant Vehicle variant
 * @property systemVariant System variant
 * @property systemCode System code
 */
data class BaseVehicleSelectionInfo private constructor(
        @SerializedName("vv")
        val vehicleVariant: String,
        @SerializedName("vi")
        val systemVariant: String? = null,
        @SerializedName("imp")
        val systemCode: String? = null
) {
    companion object {
        class Builder {
            var vehicleVariant: String? = null
            var systemVariant: String? = null
            var systemCode: String? = null

            fun build(): BaseVehicleSelectionInfo {
                // The variant is the only required value. Leaving it unset makes build throw
                // IllegalArgumentException, while the two system fields pass through as null.
                if (vehicleVariant == null) {
                    throw IllegalArgumentException("Vehicle variant cannot be null")
                }
                return BaseVehicleSelectionInfo(
                        vehicleVariant = vehicleVariant!!,
                        systemVariant = systemVariant,
                        systemCode = systemCode
                )
            }
        }
    }
}
