/*
 * Holds the header fields shared by command requests and responses, each mapped by Gson to a short
 * JSON key, plus a generic data payload of type T. Setters are internal, so values are assigned
 * within the module, for example by the CommandResponse Builder.
 */
package com.velnelin.cloud.industry4.models.commands

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.CommandType
import com.velnelin.cloud.industry4.models.enums.PayloadType

import java.util.Date
import java.util.UUID

/**
 * Common fields of the commands and command responses exchanged with devices
 */

abstract class DeviceCommand<T> {

    @SerializedName("dd")
    var commandTimestamp: Long = Date().time
        internal set

    @SerializedName("sn")
    var deviceId = ""
        internal set

    @SerializedName("pt")
    var payloadType = PayloadType.Command
        internal set

    @SerializedName("ty")
    var commandType = CommandType.Undefined
        internal set

    @SerializedName("dt")
    var deviceType = ""
        internal set

    @SerializedName("v")
    var version = "0"
        internal set

    /**
     * Each constructed instance gets a fresh random UUID as its message ID unless it is
     * reassigned.
     */
    @SerializedName("mid")
    var messageID = UUID.randomUUID().toString()
        internal set

    @SerializedName("tid")
    var transactionID = ""
        internal set

    @SerializedName("data")
    var data: T? = null
        internal set
}
