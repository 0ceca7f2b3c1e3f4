/*
 * Defines the eLight diagnosis payload that Gson serialises under short JSON keys, and it can only
 * be created through the nested Builder because the constructor is private. A caller sets the
 * Builder's mutable vars and then calls build(), which checks every required value and passes them
 * to the constructor. The overridden properties report a fixed payload type, version and message
 * type, and they take the generation date from startDate. The photometry settings are embedded
 * whole under the "bamls_fm" key.
 */
package com.velnelin.cloud.industry4.models.devices.elight

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.enums.DiagChannelType
import com.velnelin.cloud.industry4.models.enums.DiagProtocol
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

/**
 * File-private, so every message built here reports this same version string.
 */
private const val Version: String = "0"

data class ElightPayloadMessage private constructor(
    @SerializedName(value = "sd")
    val startDate: Long,
    @SerializedName(value = "ed")
    val endDate: Long? = null,
    @SerializedName(value = "bamls_fm")
    val elightPhotometryBeam: ElightPhotometryBeam,
    @SerializedName(value = "beams")
    val beamList: List<ElightBeamDetection>,
    @SerializedName(value = "cmds")
    val commandList: List<ElightBeamCommand>,
    @SerializedName(value = "ct")
    val channelType: DiagChannelType,
    @SerializedName(value = "diagt")
    val diagProtocol: DiagProtocol
) : CloudMessageBaseObject() {
    override val payloadType get() = PayloadType.Diagnosis

    override val version get() = Version

    override val messageType get() = MessageType.eLIGHTDiagnosis

    /**
     * Aliases startDate instead of storing a separate field, so any change to startDate also
     * changes the reported generation date.
     */
    override val generationDate get() = startDate

    companion object {
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var elightPhotometryBeam: ElightPhotometryBeam? = null
            var beamList: List<ElightBeamDetection>? = null
            var commandList: List<ElightBeamCommand>? = null
            var channelType: DiagChannelType? = null
            var diagProtocol: DiagProtocol? = null

            /**
             * The checks run in source order, so the IllegalArgumentException message names the
             * first missing field: startDate, beamList, commandList, channelType, diagProtocol,
             * then elightPhotometryBeam. Empty lists still pass.
             */
            fun build(): ElightPayloadMessage {
                requireNotNull(this.startDate) {
                    "Start date cannot be null"
                }
                requireNotNull(this.beamList) {
                    "Beam list cannot be null"
                }

                requireNotNull(this.commandList) {
                    "Command list cannot be null"
                }

                requireNotNull(this.channelType) {
                    "Com channel type cannot be null"
                }

                requireNotNull(this.diagProtocol) {
                    "Diagnostic Protocol cannot be null"
                }

                requireNotNull(this.elightPhotometryBeam) {
                    "eLight Photometry beam cannot be null"
                }

                // The !! operators are still needed because the Builder fields are mutable vars
                // that cannot be smart-cast after requireNotNull. endDate is never checked and
                // stays null when unset.
                return ElightPayloadMessage(
                    startDate = this.startDate!!,
                    endDate = this.endDate,
                    elightPhotometryBeam = this.elightPhotometryBeam!!,
                    beamList = this.beamList!!,
                    commandList = this.commandList!!,
                    channelType = this.channelType!!,
                    diagProtocol = this.diagProtocol!!
                )
            }
        }
    }
}
