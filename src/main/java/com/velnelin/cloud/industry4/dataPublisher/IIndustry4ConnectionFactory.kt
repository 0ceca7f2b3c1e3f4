package com.velnelin.cloud.industry4.dataPublisher

import android.content.Context

import com.velnelin.cloud.industry4.authenticator.IAuthenticator

/**
 * Factory for a generic Industry4 connection.
 */
interface IIndustry4ConnectionFactory {
    /**
     * Context passed during building.
     */
    val context: Context

    /**
     * Gateway id used for every connection.
     */
    val gatewayID: String

    /**
     * Authenticator used for every connection.
     */
    val authenticator: IAuthenticator

    /**
     * Create a new connection.
     *
     * @param deviceID id of the instrument we want to connect to.
     * @return the built [IIndustry4Connection].
     */
    fun create(deviceID: String): IIndustry4Connection
}
