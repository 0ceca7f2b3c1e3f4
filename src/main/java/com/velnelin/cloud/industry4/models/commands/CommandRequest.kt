/*
 * Models an incoming device command whose data is untyped (Any) and adds a time-to-live in
 * seconds, serialized as ttl, to the shared command header.
 */
package com.velnelin.cloud.industry4.models.commands

import com.google.gson.annotations.SerializedName

class CommandRequest : DeviceCommand<Any>() {

    @SerializedName("ttl")
    var timeToLiveInSeconds: Long = 0
        internal set

    override fun toString(): String {
        // Prints the header fields and ttl but not the data payload.
        return "CommandRequest(commandTimestamp=$commandTimestamp deviceId=$deviceId payloadType=$payloadType commandType=$commandType deviceType=$deviceType version=$version mID=$messageID tID=$transactionID " +
                "timeToLiveInSeconds=$timeToLiveInSeconds)"
    }
}
