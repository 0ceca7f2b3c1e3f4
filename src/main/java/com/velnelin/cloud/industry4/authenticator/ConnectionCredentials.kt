package com.velnelin.cloud.industry4.authenticator

/**
 * Data class containing the connection info for the IoT Hub.
 * @property endPoint service endpoint string
 * @property connectionString connection string to use to connect to IoT Hub
 */
data class ConnectionCredentials(
    val endPoint: String,
    val username: String? = null,
    val password: String? = null,
    val connectionString: String? = null,
    val secureConnection: Boolean = true
)
