/*
 * Defines the envelope that carries a device payload, serialized with Gson under short JSON keys.
 * Callers set the Builder's public fields (serial number, data object, device info, gateway ID and
 * optional extras), then call build. build checks the required fields, takes the device type from
 * the serial number, copies version, message type, payload type and content date from the data
 * object, and stamps the composition time. The constructor is private, so the Builder is the only
 * way to create an instance.
 */
package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType
import java.util.Date

data class DevicePayloadMessage private constructor(@SerializedName("v") var version: String,
                                @SerializedName("ty") var messageType: MessageType,
                                @SerializedName("dt") var deviceType: String,
                                @SerializedName("pt") var payloadType: PayloadType = PayloadType.Unknown,
                                @SerializedName("sn") var deviceSerialNumber: String,
                                @SerializedName("data") var data: CloudMessageBaseObject,
                                @SerializedName("info") var deviceInfo: DeviceSystemInfo,
                                @SerializedName("dd") var messageContentDate: Long? = 0,
                                @SerializedName("gts") var messageCompositionDate: Long? = 0,
                                @SerializedName("sng") var gatewayID: String? = null,
                                @SerializedName("vfw") var firmwareVersion: String? = null,
                                @SerializedName("sid") var sessionID: String? = null,
                                @SerializedName("tid") var transactionID: String? = null,
                                @SerializedName("sns") var devices: List<DeviceSerial>? = listOf())
{
    companion object
    {
        // Fields with private setters are filled by build only, so values assigned to them before
        // build are not possible from outside.
        class Builder
        {
            var version: String? = null
                private set

            var messageType: MessageType? = null
                private set

            var deviceType: String? = null
                private set

            var payloadType: PayloadType? = null
                private set

            var deviceSerialNumber: String? = null

            var data: CloudMessageBaseObject? = null

            var deviceInfo: DeviceSystemInfo? = null

            var gatewayID: String? = null

            var firmwareVersion: String? = null

            var sessionID: String? = null

            var transactionID: String? = null

            var devices: List<DeviceSerial>? = listOf()

            var messageContentDate: Long? = null
                private set

            var messageCompositionDate: Long? = null
                private set

            @Throws(IllegalStateException::class)
            fun build(): DevicePayloadMessage
            {
                // The device type is the first three characters of the serial number
                deviceSerialNumber?.let {
                    // For example, serial "ABC12345" gives "ABC"; a serial shorter than three
                    // characters makes substring throw StringIndexOutOfBoundsException.
                    deviceType = it.substring(0, 3)
                } ?: throw IllegalArgumentException("Device serial number cannot be null")

                val payloadData = data ?: throw IllegalArgumentException("Data field number cannot be null")

                deviceInfo ?: throw IllegalArgumentException("Device info number cannot be null")

                // Gateway ID is nullable on the message but required here.
                gatewayID ?: throw IllegalArgumentException("Gateway Identifier cannot be null")

                payloadData.let {
                    messageType = it.messageType
                    payloadType = it.payloadType
                    version = it.version
                    messageContentDate = it.generationDate
                }

                // Composition time is epoch milliseconds, taken again on every build call.
                messageCompositionDate = Date().time

                // The !! checks pass for fields validated above; if any value copied from data is
                // null, !! throws NullPointerException.
                return DevicePayloadMessage(version!!, messageType!!, deviceType!!, payloadType!!, deviceSerialNumber!!,
                    data!!, deviceInfo!!, messageContentDate!!, messageCompositionDate, gatewayID, firmwareVersion,
                    sessionID, transactionID, devices)
            }
        }
    }
}
