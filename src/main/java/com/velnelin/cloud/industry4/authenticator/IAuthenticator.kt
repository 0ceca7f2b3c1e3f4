package com.velnelin.cloud.industry4.authenticator

/**
 * Gives ConnectionCredentials for a device and gateway pair; forceRefresh true asks for a new
 * token.
 */
interface IAuthenticator {


    /**
     * Authenticate using the given parameters and return the connection credentials
     * @param deviceSerialNumber serial number of the device on which this library is running
     * @param gatewaySerialNumber serial number of the connected gateway
     * @param forceRefresh force a token refresh by passing true to the function if a token is already in use
     */
    fun authenticate(deviceSerialNumber: String, gatewaySerialNumber: String, forceRefresh: Boolean): ConnectionCredentials?

}
