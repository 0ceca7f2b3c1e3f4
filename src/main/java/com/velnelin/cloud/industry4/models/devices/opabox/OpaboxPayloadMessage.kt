/*
 * Builds an Opabox diagnosis as a cloud message with a fixed gas payload type and the diagnosis
 * message type. The start date serves as the generation date, and the version comes from a
 * file-level constant.
 */
package com.velnelin.cloud.industry4.models.devices.opabox

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.opabox.enums.OpaboxTestType
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

private const val Version = "0"

/**
 * The constructor is public, so callers may skip the Builder; testType is written to JSON under
 * "tp".
 */
data class OpaboxPayloadMessage(
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long? = null,
    @SerializedName("tp")
    val testType: OpaboxTestType
    ) : CloudMessageBaseObject()  {
    override val payloadType: PayloadType
        get() = PayloadType.Gas

    override val messageType: MessageType
        get() = MessageType.OpaBoxDiagnosis

    override val generationDate: Long
        get() = startDate

    override val version: String
        get() = com.velnelin.cloud.industry4.models.devices.opabox.Version

    companion object {
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var testType: OpaboxTestType? = null

            /**
             * Fails with IllegalArgumentException when start date or test type is unset; endDate
             * stays optional and may be null.
             */
            fun build(): OpaboxPayloadMessage {
                require(startDate != null) {"Start date cannot be null"}
                require(testType != null) { "Test type cannot be null"}

                return OpaboxPayloadMessage(startDate!!, endDate, testType!!)
            }
        }
    }
}
