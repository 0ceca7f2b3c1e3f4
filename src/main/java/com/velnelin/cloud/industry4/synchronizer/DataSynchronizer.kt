/*
 * Sends one device's queued payloads over a connection, one item at a time. Each item is deleted
 * from the queue only after the connection reports success. A single-permit semaphore serializes
 * whole runs, so concurrent calls for any device wait until the running one finishes.
 */
package com.velnelin.cloud.industry4.synchronizer

import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.dataPublisher.DataPublicationResult
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.messageQueue.MessageQueueItem
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Publishes the messages stored in the [IMessageQueue] through an [IIndustry4Connection].
 */
class DataSynchronizer(
    override val messageQueue: IMessageQueue<ByteArray>
) : IDataSynchronizer
{
    private val TAG = DataSynchronizer::class.java.simpleName

    /**
     * Lets only one synchronization task dequeue at a time.
     */
    private val semaphore: Semaphore = Semaphore(1, 0)

    /**
     * @see IDataSynchronizer.synchronizerTask
     */
    override suspend fun synchronizerTask(deviceID: String, connection: IIndustry4Connection) = withContext(Dispatchers.IO)
    {
        // A failing async child does not cancel this scope, so its exception surfaces at await and
        // is caught per item.
        supervisorScope {
            TexaCloudLog.v(TAG, "Called Synchronizer, waiting for semaphore.")
            // Acquired before try, so a cancelled acquire never releases a permit it did not get.
            semaphore.acquire()
            try {
                TexaCloudLog.v(TAG, "Received slot, dequeuing.")
                // While disconnected, nothing is sent and the queue is left unchanged.
                if (!connection.isConnected()) {
                    TexaCloudLog.w(TAG, "Channel $deviceID is not connected, unable to dequeue.")
                } else {
                    TexaCloudLog.v(TAG, "Channel $deviceID is connected, attempting to send message.")
                    val queuedMessages = messageQueue.getQueuedMessageItemByDeviceID(deviceID)
                    for (messageQueueItem in queuedMessages)
                    {
                        try {
                            val sendDataAsync = async {
                                // Each item gets 30000 ms; a timeout throws, is caught below, and
                                // leaves that item queued.
                                withTimeout(30000) {
                                    sendMessage(messageQueueItem, connection)
                                }
                            }
                            // Awaiting right away keeps the sends sequential.
                            sendDataAsync.await()
                        } catch (e: Exception) {
                            // A failed item is not deleted, so a later run retries it.
                            TexaCloudLog.e(TAG, e,"Caught exception while dequeueing messageQueueItem")
                        }
                    }
                }
                System.gc()
            } finally {
                // Releasing in finally keeps a failed run from blocking all later runs.
                semaphore.release()
            }
        }
    }

    // Turns the publish callback into a suspension; the payload is decoded as UTF-8. On success
    // the item is deleted before resuming, so it is gone before the loop moves on.
    private suspend fun sendMessage(messageQueueItem: MessageQueueItem<ByteArray>, mqttChannel: IIndustry4Connection) : Boolean =
        suspendCancellableCoroutine { cont ->
            mqttChannel.publishMessage(messageQueueItem.payloadMessage.toString(Charsets.UTF_8), object : DataPublicationResult {
                override fun onSuccess() {
                    messageQueue.deleteQueueMessageItem(messageQueueItem.id)
                    cont.resume(true)
                }
                override fun onFailure() { cont.resumeWithException(IllegalStateException("error while sending payloadMessage")) }
            })
        }
}
