/*
 * Builds a Gson-serialized report message that carries a time window, vehicle details and a
 * diagnosis report under short keys such as sd and ed. The constructor is private, so instances
 * come only from the nested Builder: callers set all four properties and then call build. The
 * overridden base properties give a fixed version, the Report payload type and the start date.
 */
package com.velnelin.cloud.industry4.models.devices.konfort

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

private const val Version = "0"

data class KonfortReportPayloadMessage private constructor(
    @SerializedName("sd")
    val startDate: Long,
    @SerializedName("ed")
    val endDate: Long,
    @SerializedName("vhc")
    val konfortVehicleInfo: KonfortVehicleInfo,
    @SerializedName("report")
    val konfortDiagnosisReport: KonfortDiagnosisReport
) : CloudMessageBaseObject() {

    override val version: String get() = Version

    override val payloadType: PayloadType get() {
        return PayloadType.Report
    }

    override val messageType: MessageType get() {
        return MessageType.KonforReport
    }

    /**
     * The generation date is the start of the reported window, not the moment the message was
     * built, so a report covering 1000 to 2000 returns 1000.
     */
    override val generationDate: Long get() {
        return startDate
    }

    companion object {

        class Builder {

            var startDate: Long? = null
            var endDate: Long? = null
            var konfortVehicleInfo: KonfortVehicleInfo? = null
            var konfortDiagnosisReport: KonfortDiagnosisReport? = null

            /**
             * requireNotNull throws IllegalArgumentException for the first property still unset,
             * and build does not reset the fields, so one builder can produce several messages.
             */
            fun build() =
                KonfortReportPayloadMessage(
                    startDate = requireNotNull(startDate) { "Start date cannot be null" },
                    endDate = requireNotNull(endDate) { "End date cannot be null" },
                    konfortVehicleInfo = requireNotNull(konfortVehicleInfo) { "Konfort vehicle info be null" },
                    konfortDiagnosisReport = requireNotNull(konfortDiagnosisReport) { "Konfort diagnosis report be null" }
                )
        }
    }
}
