/*
 * Request body for Gson that writes the two serial numbers under the JSON keys "sn" and "sng".
 */
package com.velnelin.cloud.industry4.authenticator.internal

import com.google.gson.annotations.SerializedName

internal data class CensusRequest(
    @SerializedName("sn")
    val deviceSerialNumber: String,
    @SerializedName("sng")
    val gatewaySerialNumber: String
)
