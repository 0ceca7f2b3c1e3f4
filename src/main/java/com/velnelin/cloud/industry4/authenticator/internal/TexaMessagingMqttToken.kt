package com.velnelin.cloud.industry4.authenticator.internal

import com.google.gson.annotations.SerializedName

/**
 * OAuth2 token returned by the authentication endpoint
 */

internal data class TexaMessagingMqttToken(@SerializedName("access_token") val accessToken: String,
                                           @SerializedName("refresh_token") val refreshToken: String,
                                           @SerializedName("token_type") val tokenType: String)
