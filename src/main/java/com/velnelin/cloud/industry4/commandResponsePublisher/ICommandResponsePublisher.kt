package com.velnelin.cloud.industry4.commandResponsePublisher

import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandResponse
import com.velnelin.cloud.industry4.synchronizer.IDataSynchronizer

/**
 * Raises events to publish message chunks or informations to the cloud.
 */
interface ICommandResponsePublisher {

    /**
     * Publish Command Response message chunk.
     * @param deviceID devices unique identification.
     * @param payloadMessage payload message.
     */
    fun publishCommandResponse(deviceID: String, payloadMessage: CommandResponse)

    /**
     * Messages's queue which is containing data to be send.
     */
    val payloadMessageQueue: IMessageQueue<ByteArray>

    /**
     * Sets a message synchronizer to execute the send task.
     */
    fun setMessageSynchronizer(messageSynchronizer: IDataSynchronizer)

    /**
     * Sets a connection pool to obtain a connected connection.
     */
    fun setConnectionPoolManager(connectionPoolManager: IConnectionPoolManager)
}
