/*
 * Turns each command response into JSON bytes, queues them under the device ID, then starts a
 * background attempt to send the queue. The synchronizer and connection pool are set through
 * setters after construction. Until both are set, or while the device is not connected, responses
 * only pile up in the queue for a later sync.
 */
package com.velnelin.cloud.industry4.commandResponsePublisher

import com.google.gson.Gson
import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandResponse
import com.velnelin.cloud.industry4.synchronizer.IDataSynchronizer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Implementation of [ICommandResponsePublisher].
 */
class CommandResponsePublisher constructor(override val payloadMessageQueue: IMessageQueue<ByteArray>,
                                           private val gsonInstance: Gson) : ICommandResponsePublisher {

    private var messageSynchronizer: IDataSynchronizer? = null
    private var connectionPoolManager: IConnectionPoolManager? = null

    override fun setMessageSynchronizer(messageSynchronizer: IDataSynchronizer) {
        this.messageSynchronizer = messageSynchronizer
    }

    override fun setConnectionPoolManager(connectionPoolManager: IConnectionPoolManager) {
        this.connectionPoolManager = connectionPoolManager
    }

    override fun publishCommandResponse(deviceID: String, payloadMessage: CommandResponse) {
        // Queueing happens first, on the caller's thread, so the response is already waiting when
        // the background synchronizer task drains the queue.
        payloadMessageQueue.insertQueueMessageItem(deviceID, gsonInstance.toJson(payloadMessage).toByteArray())
        GlobalScope.async {
            // The fields are read when the coroutine runs, not at publish time, so a setter called
            // in between still takes effect.
            if (messageSynchronizer != null && connectionPoolManager != null && connectionPoolManager!!.isConnected(deviceID)) {
                messageSynchronizer!!.synchronizerTask(deviceID, connectionPoolManager!!.provideConnection(deviceID))
            }
        }
    }
}
