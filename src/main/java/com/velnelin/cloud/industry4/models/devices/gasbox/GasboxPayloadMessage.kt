/*
 * Describes one gas box diagnosis as a cloud message. Callers fill the Builder nested in the
 * companion, and build() checks that start date and test type are set before calling the private
 * constructor. Payload and message types are fixed, the start date doubles as the generation date,
 * the version is the constant "0", and Gson writes the fields as sd, ed and tp.
 */
package com.velnelin.cloud.industry4.models.devices.gasbox

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.gasbox.enums.GasboxTestType
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

private const val Version = "0"

data class GasboxPayloadMessage private constructor(
    @SerializedName("sd") val startDate: Long,
    @SerializedName("ed") val endDate: Long? = null,
    @SerializedName("tp") val testType: GasboxTestType
) : CloudMessageBaseObject() {
    override val payloadType get() = PayloadType.Gas
    override val messageType get() = MessageType.GasBoxDiagnosis
    override val generationDate: Long get() = startDate
    override val version: String get() = Version

    companion object {
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var testType: GasboxTestType? = null

            /**
             * Throws IllegalArgumentException when startDate or testType is unset; endDate may
             * stay null.
             */
            fun build(): GasboxPayloadMessage {
                return GasboxPayloadMessage(
                    startDate = startDate ?: throw IllegalArgumentException("Start date cannot be null"),
                    endDate = endDate,
                    testType = testType ?: throw IllegalArgumentException("Test type cannot be null")
                )
            }
        }
    }
}
