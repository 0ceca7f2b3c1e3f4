package com.velnelin.cloud.industry4.synchronizer

import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue

/**
 * Pairs a queue of pending byte payloads with the task that publishes them per device.
 */
interface IDataSynchronizer
{
    /**
     * Queue holding the messages waiting to be published.
     *
     * @see IMessageQueue
     */
    val messageQueue: IMessageQueue<ByteArray>

    /**
     * Asynchronous job that publishes the queued messages of the given [deviceID] through the [connection].
     */
    suspend fun synchronizerTask(deviceID: String, connection: IIndustry4Connection)
}
