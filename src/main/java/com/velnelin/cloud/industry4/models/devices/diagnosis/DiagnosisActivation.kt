/*
 * Holds one diagnosis activation for Gson, using the short JSON keys in the SerializedName
 * annotations. The constructor is private, so code creates instances through the nested Builder:
 * set its fields, then call build, which demands start date, end date and ID but leaves the result
 * optional.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisActivationResult

data class DiagnosisActivation private constructor(
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long,
    @SerializedName("id")
    val id: Int,
    @SerializedName("res")
    val activationResult: DiagnosisActivationResult? = null
) {
    companion object {
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var id: Int? = null
            var activationResult: DiagnosisActivationResult? = null

            /**
             * require throws IllegalArgumentException at the first null it meets, checked in the
             * order start date, end date, ID, so only that one field is named.
             */
            fun build(): DiagnosisActivation {
                require(this.startDate != null) { "Start date cannot be null" }
                require(this.endDate != null) { "End date cannot be null" }
                require(this.id != null) { "Activation ID cannot be null" }

                return DiagnosisActivation(
                    startDate = this.startDate!!,
                    endDate = this.endDate!!,
                    id = this.id!!,
                    activationResult = this.activationResult
                )
            }
        }
    }
}
