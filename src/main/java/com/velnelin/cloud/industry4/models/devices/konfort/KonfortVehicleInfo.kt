/*
 * Holds optional vehicle details for report messages. Each field defaults to null, so any subset
 * may be set.
 */
package com.velnelin.cloud.industry4.models.devices.konfort

import com.google.gson.annotations.SerializedName

data class KonfortVehicleInfo(
    @SerializedName("lp")
    val licensePlate: String? = null,
    @SerializedName("opr")
    val operatorName: String? = null,
    @SerializedName("km")
    val odometer: Long? = null,
)
