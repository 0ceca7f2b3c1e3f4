/*
 * Models one diagnosis adjustment with its type, start and end dates, ID and optional result,
 * mapped to short JSON keys for Gson. The constructor is private, so code makes instances through
 * the nested Builder: set its mutable fields in any order, then call build, which rejects a
 * missing type, start date, end date or ID and passes the result on even when it is null.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisAdjustmentResult
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisAdjustmentType

data class DiagnosisAdjustment private constructor(
    @SerializedName("rt")
    val adjustmentType: DiagnosisAdjustmentType,
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long,
    @SerializedName("id")
    val id: Int,
    @SerializedName("res")
    val adjustmentResult: DiagnosisAdjustmentResult? = null
) {
    companion object {
        class Builder {
            var adjustmentType: DiagnosisAdjustmentType? = null
            var startDate: Long? = null
            var endDate: Long? = null
            var id: Int? = null
            var adjustmentResult: DiagnosisAdjustmentResult? = null

            /**
             * Checks run in the order type, start date, end date, ID, and require throws
             * IllegalArgumentException at the first null, so only that field is reported.
             */
            fun build(): DiagnosisAdjustment {
                require(this.adjustmentType != null) { "Adjustment Type cannot be null" }
                require(this.startDate != null) { "Start date cannot be null" }
                require(this.endDate != null) { "End date cannot be null" }
                require(this.id != null) { "Adjustment ID cannot be null" }

                return DiagnosisAdjustment(
                    adjustmentType = this.adjustmentType!!,
                    startDate = this.startDate!!,
                    endDate = this.endDate!!,
                    id = this.id!!,
                    adjustmentResult = this.adjustmentResult
                )
            }
        }
    }
}
