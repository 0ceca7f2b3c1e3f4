/*
 * Describes one diagnosed system inside a TGS3 payload: its implant, optional data-set name and
 * variant, implant state, detected errors and error-presence flag. Instances come only from the
 * nested Builder. The builder collects errors through addDTC and checks the required fields in
 * build().
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.DiagnosisTGS3ImplantState
import com.velnelin.cloud.industry4.models.devices.diagnosis.enums.TGSXSystemErrorPresence

data class DiagnosisTGS3System private constructor(
    @SerializedName("imp")
    val implant: String,
    @SerializedName("dsn")
    val dsName: String?,
    @SerializedName("dsv")
    val dsVariant: String?,
    @SerializedName("st")
    val implantState: DiagnosisTGS3ImplantState,
    @SerializedName("val")
    val errors: List<DiagnosisDetectedError>,
    @SerializedName("err")
    val errorStatus: TGSXSystemErrorPresence
) {

    companion object {
        class Builder {
            /**
             * Optional; if left unset, dsName and dsVariant reach the built system as null.
             */
            var dsName: String? = null
            var dsVariant: String? = null

            /**
             * REQUIRED INFO
             */
            var errorFound: TGSXSystemErrorPresence? = null

            /**
             * REQUIRED INFO
             * What is the system implant
             */
            var implant: String? = null

            /**
             * REQUIRED INFO
             * What is the state of the implant
             */
            var implantState: DiagnosisTGS3ImplantState? = null
            /**
             * build() passes a copy of this list, so DTCs added after build do not appear in
             * systems already built.
             */
            private val errors: MutableList<DiagnosisDetectedError> = mutableListOf()

            /**
             * Appends in call order and returns the same builder so calls can chain. For example,
             * addDTC(a).addDTC(b) gives errors [a, b], and a duplicate is kept twice.
             */
            fun addDTC(dtc: DiagnosisDetectedError): Builder {
                errors.add(dtc)
                return this
            }

            /**
             * Checks implant, errorFound and implantState in that order, and the first one that is
             * null throws IllegalArgumentException. errorFound is not derived from the collected
             * errors. An empty error list is therefore accepted with any presence value.
             */
            fun build(): DiagnosisTGS3System {
                require(implant != null) {
                    "Implant cannot be null"
                }
                require(errorFound != null) {
                    "You have to provide errorFound information"
                }
                require(implantState != null) {
                    "Implant state cannot be null"
                }
                return DiagnosisTGS3System(
                    implant = implant!!,
                    dsName = dsName,
                    dsVariant = dsVariant,
                    implantState = implantState!!,
                    errors = errors.toList(),
                    errorStatus = errorFound!!
                )
            }
        }
    }
}
