/*
 * Carries a command response's status, serialized as status, and an optional description,
 * serialized as statusDesc, which stays null when none is given.
 */
package com.velnelin.cloud.industry4.models.commands

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus

data class DeviceCommandData(
    @SerializedName("status")
    val commandResponseStatus: CommandResponseStatus,
    @SerializedName("statusDesc")
    val commandResponseDescription: String? = null
)
