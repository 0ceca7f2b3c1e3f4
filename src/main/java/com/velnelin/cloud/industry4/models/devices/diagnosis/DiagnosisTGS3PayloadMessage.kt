/*
 * Holds one diagnosis session report for the cloud. The private constructor means instances come
 * only from the nested Builder, whose build() checks the required fields and then calls it. The
 * CloudMessageBaseObject members are computed from the stored fields: the start date doubles as
 * the generation date, and the TGSx type picks the message type. Gson writes the fields under the
 * short keys given by SerializedName.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.BaseVehicleInfo
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisTGSxType
import com.velnelin.cloud.industry4.models.enums.DiagChannelType
import com.velnelin.cloud.industry4.models.enums.DiagProtocol
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType
import com.velnelin.cloud.industry4.utils.Exclude

/**
 * Returned as the version of every message of this class.
 */
private const val Version = "0"

data class DiagnosisTGS3PayloadMessage private constructor(
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long? = null,
    @SerializedName("vehicle")
    val vehicleSelectionInfo: BaseVehicleInfo,
    @SerializedName("systems")
    val tgs3Systems: List<DiagnosisTGS3System>? = null,
    @SerializedName("ct")
    val channelType: DiagChannelType,
    @SerializedName("diagt")
    val diagProtocol: DiagProtocol,
    @Exclude val tgSxType: DiagnosisTGSxType

) : CloudMessageBaseObject() {

    /**
     * Reuses startDate, so a session's generation date is its start, not its build time.
     */
    override val generationDate: Long get() = startDate

    override val version: String get() = Version

    override val payloadType: PayloadType get() = PayloadType.Diagnosis

    /**
     * Computed on each read. A TGS2 type gives MessageType.DiagnosisTGS2 even though the class
     * name says TGS3. Any other type value passes build() and throws IllegalArgumentException only
     * when this property is read.
     */
    override val messageType: MessageType get() {
        return when (tgSxType) {
            DiagnosisTGSxType.TGS3 -> MessageType.DiagnosisTGS3
            DiagnosisTGSxType.TGS2 -> MessageType.DiagnosisTGS2
            else -> throw IllegalArgumentException("Unmapped TGSx Type: $tgSxType")
        }
    }

    companion object {
        class Builder {
            var channelType: DiagChannelType? = null
            var diagProtocol: DiagProtocol? = null
            var endDate: Long? = null

            /**
             * REQUIRED INFO
             * The start date of the Session
             */
            var startDate: Long? = null
            var tgs3Systems: List<DiagnosisTGS3System>? = null

            /**
             * REQUIRED INFO
             */
            var tgsxType: DiagnosisTGSxType? = null

            /**
             * REQUIRED INFO
             */
            var vehicleSelectionInfo: BaseVehicleInfo? = null

            /**
             * Checks the required fields in order and throws IllegalArgumentException naming the
             * first one that is null. endDate and tgs3Systems may stay null. The !! are needed
             * because smart casts do not apply to mutable var properties.
             */
            fun build(): DiagnosisTGS3PayloadMessage {
                require(tgsxType != null) { "TGSx Type cannot be null" }
                requireNotNull(startDate) { "Start date cannot be null" }
                requireNotNull(vehicleSelectionInfo) { "Vehicle selection info cannot be null" }
                requireNotNull(channelType) { "Com channel type cannot be null" }
                requireNotNull(diagProtocol) { "Diagnostic Protocol cannot be null" }
                return DiagnosisTGS3PayloadMessage(
                    startDate = startDate!!,
                    endDate = endDate,
                    vehicleSelectionInfo = vehicleSelectionInfo!!,
                    tgs3Systems = tgs3Systems,
                    channelType = channelType!!,
                    diagProtocol = diagProtocol!!,
                    tgSxType = tgsxType!!
                )
            }
        }
    }
}
