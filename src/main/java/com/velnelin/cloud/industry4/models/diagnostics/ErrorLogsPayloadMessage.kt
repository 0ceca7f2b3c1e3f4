/*
 * Bundles a list of software failures into a cloud message of payload type ErrorLogs, stamped with
 * its creation time. Callers add failures to the nested Builder and then call build, since the
 * constructor is private.
 */
package com.velnelin.cloud.industry4.models.diagnostics

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType
import com.velnelin.cloud.industry4.utils.Exclude
import java.util.Date

private const val Version = "0"

data class ErrorLogsPayloadMessage private constructor(
    @SerializedName("sw_failures") val softwareFailures : List<SoftwareFailure>,
    @Exclude private val generationTime: Long)
    :CloudMessageBaseObject(){

    override val payloadType: PayloadType get() {
        return PayloadType.ErrorLogs
    }

    override val messageType: MessageType get() {
        return MessageType.Unknown
    }

    override val generationDate: Long get() {
        return generationTime
    }

    override val version: String get() {
        return Version
    }

    companion object{

        /**
         * Collects failures in call order; build copies the list with toList, so later additions
         * don't alter a message already built, and each build stamps the current epoch
         * milliseconds.
         */
        class Builder{

            private val softwareFailures = mutableListOf<SoftwareFailure>()

            fun addSoftwareFailure(sf: SoftwareFailure) {
                softwareFailures.add(sf)
            }

            fun build(): ErrorLogsPayloadMessage{
                return ErrorLogsPayloadMessage(softwareFailures.toList(), Date().time)
            }
        }
    }
}
