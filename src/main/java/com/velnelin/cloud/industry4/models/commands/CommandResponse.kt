/*
 * Builds outgoing command responses through a nested Builder, because the private constructor
 * allows no other way to create one. The Builder takes the device serial, command type, version
 * and transaction ID, usually copied from a CommandRequest by initFromCommandRequest. It also
 * needs a status and gateway ID, and may take a description. build checks these values and fills a
 * new CommandResponse. The status and description go into a DeviceCommandData payload, and any
 * status other than Accepted marks the response closed.
 */
package com.velnelin.cloud.industry4.models.commands

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.models.enums.CommandType
import com.velnelin.cloud.industry4.models.enums.PayloadType

import java.util.Date

class CommandResponse private constructor() : DeviceCommand<DeviceCommandData>() {

    companion object {
        class Builder {
            var deviceSerialNumber: String? = null
                private set
            var commandType: CommandType? = null
                private set
            var version: String? = null
                private set
            var transactionId: String? = null
                private set
            var commandResponseStatus: CommandResponseStatus? = null
                internal set
            var gatewayID: String? = null
                internal set
            var commandResponseStatusDescription: String? = null
                internal set

            /**
             * Copies only the four identifying fields, so the status and gateway ID must still be
             * set or build will throw.
             */
            internal fun initFromCommandRequest(request: CommandRequest): Builder {
                deviceSerialNumber = request.deviceId
                commandType = request.commandType
                version = request.version
                transactionId = request.transactionID
                return this
            }

            @Throws(IllegalArgumentException::class)
            fun build(): CommandResponse {

                // At least three characters are required because deviceType is taken from the
                // first three. For example, "AB" throws, while "ABC123" gives deviceType "ABC".
                if (deviceSerialNumber == null || deviceSerialNumber!!.length < 3) {
                    throw IllegalArgumentException("Device serial number is invalid")
                }

                // Unlike the other required fields, a missing command type only logs a warning and
                // falls back to Undefined.
                if (commandType == null) {
                    TexaCloudLog.w("CommandResponse", "Command type is null. Using undefined.")
                    commandType = CommandType.Undefined
                }

                if (version == null) {
                    throw IllegalArgumentException("Version is invalid")
                }

                if (transactionId == null) {
                    throw IllegalArgumentException("Transaction ID invalid")
                }

                if (commandResponseStatus == null) {
                    throw IllegalArgumentException(
                        "Command response status cannot be null.")
                }

                if (gatewayID == null) {
                    throw IllegalArgumentException("GatewayID cannot be null.")
                }

                val response = CommandResponse()

                // Any status other than Accepted sets closed to 1, while Accepted keeps the
                // default 0.
                if (commandResponseStatus != CommandResponseStatus.Accepted) {
                    response.closedStatus = 1
                }

                // Stamps the build time in epoch milliseconds, replacing the value set when the
                // object was created, while messageID keeps the random UUID from DeviceCommand.
                response.commandTimestamp = Date().time
                response.gatewayID = gatewayID!!
                response.payloadType = PayloadType.CommandResponse
                response.commandType = commandType!!
                response.deviceId = deviceSerialNumber!!
                response.transactionID = transactionId!!
                response.version = version!!
                // The device type is the first three characters of the serial number
                response.deviceType = deviceSerialNumber!!.substring(0, 3)

                // The description may be null, but the status was checked as non-null above.
                response.data = DeviceCommandData(commandResponseStatus!!,
                    commandResponseStatusDescription)

                return response
            }
        }
    }

    @SerializedName("closed")
    var closedStatus: Int = 0
        internal set

    @SerializedName("sng")
    var gatewayID = ""
        internal set

    /**
     * Leaves out the gateway ID and the data payload.
     */
    override fun toString(): String {
        return "CommandResponse(commandTimestamp=$commandTimestamp deviceId=$deviceId payloadType=$payloadType commandType=$commandType deviceType=$deviceType version=$version mID=$messageID tID=$transactionID " +
                "closedStatus=$closedStatus)"
    }
}
