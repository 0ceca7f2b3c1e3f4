/*
 * Pairs a VIN string with its VinSource, which Gson writes under the keys val and source.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.VinSource

data class DiagnosisVehicleVin(
    @SerializedName("val")
    val vin: String,
    @SerializedName("source")
    val vinSource: VinSource
)
