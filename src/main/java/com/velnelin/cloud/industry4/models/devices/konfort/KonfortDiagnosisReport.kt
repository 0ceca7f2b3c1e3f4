/*
 * Holds one refrigerant-service diagnosis report. Gson's SerializedName maps each property to a
 * short JSON key, so "rfg" and "ts" appear in place of the property names. The constructor is
 * private, so callers fill the nested Builder's mutable fields and then call build. Build checks
 * the three required values and copies every field into the immutable report. Measurements that
 * were never set stay null.
 */
package com.velnelin.cloud.industry4.models.devices.konfort

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.konfort.enums.KonfortReportResult

/**
 * Only refrigerantType, reportSha and reportTimestamp are non-null. Every other property defaults
 * to null, so a report can carry any subset of the optional readings and check results.
 */
data class KonfortDiagnosisReport private constructor(
    @SerializedName("rfg")
    val refrigerantType: String,
    @SerializedName("sha")
    val reportSha: String,
    @SerializedName("ts")
    val reportTimestamp: Long,
    @SerializedName("rfl")
    val loadedRefrigerant: Int? = null,
    @SerializedName("rfr")
    val recoveredRefrigerant: Int? = null,
    @SerializedName("od")
    val dischargedOil: Int? = null,
    @SerializedName("vat")
    val vacuumPhaseDurationInMinutes: Int? = null,
    @SerializedName("vap")
    val vacuumPhasePressure: Int? = null,
    @SerializedName("oi")
    val injectedOil: Int? = null,
    @SerializedName("uvi")
    val injectedUvTracer: Int? = null,
    @SerializedName("etb")
    val externalTemperatureBefore: Int? = null,
    @SerializedName("ctb")
    val vehicleTemperatureBefore: Int? = null,
    @SerializedName("crb")
    val preCheckResult: KonfortReportResult? = null,
    @SerializedName("eta")
    val externalTemperatureAfter: Int? = null,
    @SerializedName("cta")
    val vehicleTemperatureAfter: Int? = null,
    @SerializedName("cra")
    val postCheckResult: KonfortReportResult? = null
) {

    companion object {

        /**
         * Because it is declared inside the companion object, Kotlin code refers to this class as
         * KonfortDiagnosisReport.Companion.Builder.
         */
        class Builder {
            /**
             * Every builder field is nullable, even those the report requires, so a partly filled
             * builder is valid until build is called.
             */
            var refrigerantType: String? = null
            var reportSha: String? = null
            var reportTimestamp: Long? = null
            var loadedRefrigerant: Int? = null
            var recoveredRefrigerant: Int? = null
            var dischargedOil: Int? = null
            var vacuumPhaseDurationInMinutes: Int? = null
            var vacuumPhasePressure: Int? = null
            var injectedOil: Int? = null
            var injectedUvTracer: Int? = null
            var externalTemperatureBefore: Int? = null
            var vehicleTemperatureBefore: Int? = null
            var preCheckResult: KonfortReportResult? = null
            var externalTemperatureAfter: Int? = null
            var vehicleTemperatureAfter: Int? = null
            var postCheckResult: KonfortReportResult? = null

            /**
             * Build tests the required fields in a fixed order and throws on the first null. With
             * both reportSha and reportTimestamp unset, only the sha message is reported. The
             * later !! is needed because Kotlin will not smart-cast mutable properties after a
             * null check. Optional values pass through unchecked, nulls included.
             */
            @Throws(IllegalArgumentException::class)
            fun build(): KonfortDiagnosisReport {
                if (refrigerantType == null) {
                    throw IllegalArgumentException("You should specify a type of refrigerant")
                }
                if (reportSha == null) {
                    throw IllegalArgumentException("Report sha cannot be null")
                }
                if (reportTimestamp == null) {
                    throw IllegalArgumentException("Report timestamp cannot be null")
                }
                return KonfortDiagnosisReport(
                    refrigerantType = refrigerantType!!,
                    reportSha = reportSha!!,
                    reportTimestamp = reportTimestamp!!,
                    loadedRefrigerant = loadedRefrigerant,
                    recoveredRefrigerant = recoveredRefrigerant,
                    dischargedOil = dischargedOil,
                    vacuumPhaseDurationInMinutes = vacuumPhaseDurationInMinutes,
                    vacuumPhasePressure = vacuumPhasePressure,
                    injectedOil = injectedOil,
                    injectedUvTracer = injectedUvTracer,
                    externalTemperatureBefore = externalTemperatureBefore,
                    vehicleTemperatureBefore = vehicleTemperatureBefore,
                    preCheckResult = preCheckResult,
                    externalTemperatureAfter = externalTemperatureAfter,
                    vehicleTemperatureAfter = vehicleTemperatureAfter,
                    postCheckResult = postCheckResult
                )
            }

        }

    }

}
