package com.velnelin.cloud.industry4.dataPublisher

import android.content.Context

import com.velnelin.cloud.industry4.authenticator.IAuthenticator

/**
 * Interface of a generic Industry4 connection.
 * The connection is made precisely on a gateway-device pair.
 */
interface IIndustry4Connection {
    // Various public getter used to retrieve different attributes of the connection, like the connection state and the associated context.
    val deviceID: String
    /**
     * Together with deviceID this names the gateway-device pair the connection is made on.
     */
    val gatewayId: String
    val context: Context
    val authenticator: IAuthenticator
    /**
     * The pool reads this to decide whether a cached connection needs connect() again, and to
     * answer isConnected.
     */
    fun isConnected(): Boolean

    /**
     * Connect to an instrument.
     */
    fun connect()

    /**
     * Disconnect to an instrument.
     */
    fun disconnect()

    /**
     * Publish a message to the main publish topic of the connected device.
     *
     * @param message Message to be published.
     * @param callback [DataPublicationResult] callback to confirm the data sent.
     */
    fun publishMessage(message: String, callback: DataPublicationResult)

    /**
     * Add a command receiver to the connection, to notify it if a command arrives.
     *
     * @param receiver [CommandReceiver] that will be notified.
     */
    fun addCommandReceiver(receiver: CommandReceiver)

    /**
     * Remove a command receiver to the connection.
     *
     * @param receiver [CommandReceiver] that will be removed.
     */
    fun removeCommandReceiver(receiver: CommandReceiver)
}
