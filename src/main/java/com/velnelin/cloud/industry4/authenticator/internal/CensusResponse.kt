/*
 * Gson maps the JSON keys "iotHubUrl" and "iotHubSasToken" onto endpointURL and sasToken.
 */
package com.velnelin.cloud.industry4.authenticator.internal

import com.google.gson.annotations.SerializedName

internal data class CensusResponse(
    @SerializedName("iotHubUrl")
    val endpointURL: String,
    @SerializedName("iotHubSasToken")
    val sasToken: String
)
