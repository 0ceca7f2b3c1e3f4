/*
 * Groups a list of diagnosis adjustments, under JSON key val, with separate totals for ADAS and
 * standard adjustments.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName

data class DiagnosisAdjustmentCompound(
    @SerializedName("regs_adas")
    val totalAdasAdjustments: Int,
    @SerializedName("regs_std")
    val totalStandardAdjustments: Int,
    @SerializedName("val")
    val adjustmentList: List<DiagnosisAdjustment>
)
