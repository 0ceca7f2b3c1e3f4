/*
 * Models the header of a device message, with each field mapped to a short JSON key for Gson. The
 * constructor is private, so instances come from the nested Builder. The caller sets fields on the
 * builder and calls build, which checks the required fields and stamps the send time.
 */
package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@JsonAdapter(Industry4PayloadAdapter::class)
data class DevicePayloadHeader private constructor(
    @SerializedName("dt")var deviceType: String,
    @SerializedName("pt")var payloadType: String,
    @SerializedName("ty")var messageType: Int,
    @SerializedName("sng")var gatewayID: String,
    @SerializedName("sn")var deviceSerialNumber: String,
    @SerializedName("v")var payloadVersion: String,
    @SerializedName("ts")var sendDate: String,
    @SerializedName("m")var data: String
) {

    companion object {
        /**
         * All builder fields start null so a caller can set them in any order; being nested in the
         * class, the builder can reach the private constructor.
         */
        class Builder {
            var deviceType: String? = null
            var payloadType: String? = null
            var messageType: Int? = null
            var gatewayID: String? = null
            var deviceSerialNumber: String? = null
            var data: String? = null
            var version: String? = null
            var sendDate: String? = null

            @Throws(IllegalArgumentException::class)
            fun build(): DevicePayloadHeader {
                // Checks run in this order, so only the first missing field is reported in the
                // IllegalArgumentException; sendDate is not checked because build sets it below.
                require(deviceType != null) { "DeviceType cannot be null" }
                require(payloadType != null) { "payloadType cannot be null" }
                require(messageType != null) { "messageType cannot be null" }
                require(gatewayID != null) { "gatewayID cannot be null" }
                require(deviceSerialNumber != null) { "deviceSerialNumber cannot be null" }
                require(data != null) { "Data cannot be null" }
                require(version != null) { "Version cannot be null" }

                // The send date is always stamped at build time as a UTC ISO-8601 timestamp
                val tz = TimeZone.getTimeZone("UTC")
                // A new formatter is made per call, so no formatter instance is shared between
                // calls.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                df.timeZone = tz
                // This overwrites any sendDate the caller set, and calling build again stamps a
                // newer time.
                sendDate = df.format(Date())

                // Arguments follow the constructor order, so the builder's version becomes
                // payloadVersion.
                return DevicePayloadHeader(
                    deviceType!!,
                    payloadType!!,
                    messageType!!,
                    gatewayID!!,
                    deviceSerialNumber!!,
                    version!!,
                    sendDate!!,
                    data!!
                )
            }
        }
    }
}
