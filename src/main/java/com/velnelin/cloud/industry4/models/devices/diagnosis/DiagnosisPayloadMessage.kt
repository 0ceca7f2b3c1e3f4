package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.BaseVehicleInfo
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisAdjustmentType
import com.velnelin.cloud.industry4.models.enums.DiagChannelType
import com.velnelin.cloud.industry4.models.enums.DiagProtocol
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

/**
 * The version of the diagnosis payload message
 */
private const val Version = "0"

/**
 * A [CloudMessageBaseObject] with all the information that a diagnosis session can contain such as the list of all the
 * detected errors, adjustments executed and so on.
 *
 * @param [startDate] is the date of the start of the diagnosis
 * @param [endDate] is the end of the diagnosis
 * @param [vehicleSelectionInfo] with all information about the selected vehicle
 * @param [dtcList] with all [DiagnosisDetectedError] that we've found during the diagnosis session
 * @param [adjustmentList] with information about all [DiagnosisAdjustment] executed during the diagnosis session
 * @param [activationList] with information about all [DiagnosisActivation] executed during the diagnosis session
 */
data class DiagnosisPayloadMessage private constructor(

    @SerializedName("sd")
    val startDate: Long,

    @SerializedName("ed")
    val endDate: Long? = null,

    @SerializedName("vehicle")
    val vehicleSelectionInfo: BaseVehicleInfo,

    @SerializedName("dtcs")
    val dtcList: List<DiagnosisDetectedError>? = null,

    @SerializedName("regs")
    val adjustmentList: DiagnosisAdjustmentCompound? = null,

    @SerializedName("atts")
    val activationList: List<DiagnosisActivation>? = null,

    @SerializedName("ct")
    val channelType: DiagChannelType,

    @SerializedName("diagt")
    val diagProtocol: DiagProtocol
) : CloudMessageBaseObject() {
    /**
     * The generation date is the session start date, not the time the message was built.
     */
    override val generationDate: Long
        get() = startDate

    override val payloadType: PayloadType
        get() = PayloadType.Diagnosis

    /**
     * Every message reports the file-level Version constant, whatever its content.
     */
    override val version: String
        get() = Version

    override val messageType: MessageType
        get()= MessageType.Diagnosis

    /**
     * The private constructor makes this Builder the only way to create the message from code.
     */
    companion object {
        /**
         * @suppress
         */
        class Builder {
            /**
             * The date of the start of a diagnostic session
             *
             * Mandatory
             */
            var startDate: Long? = null
            /**
             * The date of the end of a diagnostic session
             *
             * Optional
             */
            var endDate: Long? = null
            /**
             * The information about the vehicle under test
             *
             * Mandatory
             */
            var vehicleSelectionInfo: BaseVehicleInfo ?= null

            /**
             * The list of detected errors
             *
             * Optional
             */
            var dtcList: List<DiagnosisDetectedError> ?= null

            /**
             * The list of performed adjustments
             *
             * Optional
             */
            var adjustmentList: List<DiagnosisAdjustment> ?= null

            /**
             * The list of performed activations
             *
             * Optional
             */
            var activationList: List<DiagnosisActivation> ?= null

            /**
             * The channel of communication towards the vehicle
             *
             * Mandatory
             */
            var channelType: DiagChannelType ?= null

            /**
             * The diagnostic protocol used on the reparation
             *
             * Mandatory
             */
            var diagProtocol: DiagProtocol ?= null

            /**
             * Mandatory fields are checked in a fixed order, so only the first missing one is
             * reported. The optional endDate, dtcList and activationList pass through unchanged
             * and may stay null.
             */
            fun build(): DiagnosisPayloadMessage {
                // Check for mandatory fields
                if (startDate == null) {
                    throw IllegalArgumentException("Start date cannot be null")
                }

                if (vehicleSelectionInfo == null) {
                    throw IllegalArgumentException("Vehicle selection info cannot be null")
                }

                if (channelType == null) {
                    throw IllegalArgumentException("Com channel type cannot be null")
                }

                if (diagProtocol == null) {
                    throw IllegalArgumentException("Diagnostic Protocol cannot be null")
                }

                // Group the adjustments and count them by type
                var filteredList = DiagnosisAdjustmentCompound(0, 0, emptyList())

                // An unset list and an empty list give the same result here.
                adjustmentList?.let { list ->
                    // The list isn't null nor empty
                    if (list.isNotEmpty()) {
                        // Count every type of adjustment that the client has performed to be included on the report
                        var adas = 0
                        var standard = 0

                        // Any adjustment whose type is neither ADAS nor Standard makes the whole
                        // build throw, even when the other mandatory fields are valid.
                        list.forEach {
                            when(it.adjustmentType) {
                                DiagnosisAdjustmentType.ADAS -> adas++
                                DiagnosisAdjustmentType.Standard -> standard++
                                else -> { throw IllegalArgumentException("Unknown adjustment type: ${it.adjustmentType}") }
                            }
                        }

                        // Example: types [ADAS, Standard, ADAS] give
                        // DiagnosisAdjustmentCompound(2, 1, list), with the list kept in its given
                        // order.
                        filteredList = DiagnosisAdjustmentCompound(adas, standard, list)
                    }
                }

                // Both an unset and an empty adjustment list produce the zero compound with an
                // empty list, so the message never carries a null adjustment field. The non-null
                // assertions depend on the four checks above.
                return DiagnosisPayloadMessage(startDate!!, endDate, vehicleSelectionInfo!!, dtcList, filteredList, activationList, channelType!!, diagProtocol!!)
            }
        }
    }
}
