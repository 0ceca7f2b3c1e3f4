/*
 * Builds one probe measurement as a cloud message whose payload type is always the probe one,
 * while its message type follows the probe test type. The constructor is private, so instances
 * come only from the nested Builder, whose build() checks the required fields first. The start
 * date also serves as the generation date, and the version comes from a file-level constant.
 */
package com.velnelin.cloud.industry4.models.devices.measureKit

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.measureKit.enums.ProbeTestType
import com.velnelin.cloud.industry4.models.enums.DiagChannelType
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType
import com.velnelin.cloud.industry4.utils.Exclude

private const val Version = "0"

data class ProbePayloadMessage private constructor(
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long? = null,
    @SerializedName("ct")
    val channelType: DiagChannelType? = null,
    @Exclude
    val testType: ProbeTestType
) : CloudMessageBaseObject() {
    override val payloadType: PayloadType
        get() = PayloadType.ProbeMeasure

    override val messageType: MessageType
        get() = when (testType) {
            // Each of the six probe test types gets its own message type; for example, Tnet gives
            // TnetProbeType.
            ProbeTestType.Oscilloscope -> MessageType.OscilloscopeProbeType
            ProbeTestType.BatteryProbe -> MessageType.BatteryProbeType
            ProbeTestType.PressureProbe -> MessageType.PressureProbeType
            ProbeTestType.Tnet -> MessageType.TnetProbeType
            ProbeTestType.Multimeter -> MessageType.MultimeterProbeType
            ProbeTestType.KVAnalysis -> MessageType.KVAnalysisProbeType
            else -> throw IllegalArgumentException("Unknown test type: $testType")
        }

    override val generationDate: Long
        get() = startDate

    override val version: String
        get() = com.velnelin.cloud.industry4.models.devices.measureKit.Version

    companion object {
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var channelType: DiagChannelType? = null
            var testType: ProbeTestType? = null

            fun build(): ProbePayloadMessage {
                require(startDate != null) {"Start date cannot be null"}
                require(channelType != null) { "You have to specify the channel type"}
                require(testType != null) { "You have to specify the probe type"}

                // The !! are needed because var properties cannot be smart-cast after require. A
                // missing start date, channel type or test type makes require throw
                // IllegalArgumentException with its message, while endDate may stay null.
                return ProbePayloadMessage(startDate!!, endDate, channelType, testType!!)
            }
        }
    }
}
