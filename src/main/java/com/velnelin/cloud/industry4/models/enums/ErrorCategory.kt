/*
 * Error categories for software failures; Gson maps each to its three-letter SerializedName
 * string, such as swx for SoftwareException.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.SerializedName

enum class ErrorCategory{
    @SerializedName("unk")
    Unknown,

    @SerializedName("hwe")
    HardwareCommunication,

    @SerializedName("swx")
    SoftwareException,

    @SerializedName("swe")
    SoftwareCommunication,

    @SerializedName("rse")
    Resources
}
