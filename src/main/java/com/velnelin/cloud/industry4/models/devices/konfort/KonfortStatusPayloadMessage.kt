/*
 * Builds a Gson-serialized telemetry message that holds dryer-filter and vacuum-pump status codes
 * plus a list of error codes under short keys. The constructor is private, so callers go through
 * the nested Builder: they set both statuses, call addError once per error code, and then call
 * build. The generation time is not supplied by the caller but read from the clock when build
 * runs.
 */
package com.velnelin.cloud.industry4.models.devices.konfort

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType
import com.velnelin.cloud.industry4.utils.Exclude

import java.util.ArrayList
import java.util.Date

private const val Version = "0"

data class KonfortStatusPayloadMessage private constructor(
    @SerializedName("dry")
    val dryerFilterStatus: Int,
    @SerializedName("vacuum")
    val vacuumPumpStatus: Int,
    @SerializedName("err")
    val errors: List<Int>,
    @Exclude
    private val generationTime: Long,
) : CloudMessageBaseObject() {

    override val version: String get() = Version

    override val payloadType: PayloadType get() {
        return PayloadType.Telemetry
    }

    override val messageType: MessageType get() {
        return MessageType.KonforReport
    }

    override val generationDate: Long get() {
        return generationTime
    }

    companion object {

        class Builder {

            var dryerFilterStatus: Int? = null
            var vacuumPumpStatus: Int? = null
            /**
             * Errors are kept in the order they were added, and duplicates stay. Because build
             * copies the list with toList, later addError calls leave messages that are already
             * built unchanged.
             */
            private val errorList = ArrayList<Int>()

            fun addError(errorCode: Int) {
                errorList.add(errorCode)
            }

            /**
             * Throws IllegalArgumentException if either status is unset. An empty error list is
             * allowed and produces an empty err array.
             */
            fun build() =
                KonfortStatusPayloadMessage(
                    dryerFilterStatus = requireNotNull(dryerFilterStatus) { "Dryer filter status cannot be null" },
                    vacuumPumpStatus = requireNotNull(vacuumPumpStatus) { "Vacuum pump status cannot be null" },
                    errors = errorList.toList(),
                    generationTime = Date().time
                )
        }
    }
}
