/*
 * Models a detected diagnosis error: when it occurred, a voice ID, an internal ID, an optional
 * code under the dtc key and a status, read by Gson through short JSON keys. Code fills the nested
 * Builder and calls build, which requires voice ID, status and internal ID but sets an unset
 * timestamp to the current time.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisErrorStatus
import java.util.Date

data class DiagnosisDetectedError private constructor(
    @SerializedName("ts")
    val timestamp: Long,
    @SerializedName("vm")
    val voiceID: Long ,
    @SerializedName("iid")
    val internalID : Int,
    @SerializedName("dtc")
    val pCode: String? = null,
    @SerializedName("st")
    val errorStatus: DiagnosisErrorStatus,
) {
    companion object {
        class Builder {
            var timestamp: Long? = null
            var internalID: Int? = null
            var voiceID: Long? = null
            var errorStatus : DiagnosisErrorStatus? = null
            var pCode : String? = null

            /**
             * The default time is written back into the Builder, so a second build without a new
             * timestamp reuses it; values are epoch milliseconds from Date.time.
             */
            fun build(): DiagnosisDetectedError {
                require(this.voiceID != null) { "VoiceID cannot be null" }
                require(this.errorStatus != null) { "DTCStatus cannot be null" }
                require(this.internalID != null) { "InternalID Cannot be null" }

                // Missing timestamp defaults to the current time
                if (this.timestamp == null) this.timestamp = Date().time


                // Arguments are positional, so this order must follow the constructor's parameter
                // order.
                return DiagnosisDetectedError(
                    this.timestamp!!,
                    this.voiceID!!,
                    this.internalID!!,
                    this.pCode,
                    this.errorStatus!!)

            }
        }
    }

}
