package com.velnelin.cloud.industry4.models.devices.laserExaminer

import com.google.gson.annotations.SerializedName

/**
 * A class that rappresents the vehicle data measured by a [LaserExaminer]
 */
data class LaserExaminerVehicleInfo(

        @SerializedName("lp")
        val licensePlate: String? = null,

        @SerializedName("brn")
        val vehicleBrand: String? = null,

        @SerializedName("mdl")
        val vehicleModel: String? = null,

        @SerializedName("km")
        val odometer: Long? = null,
)
