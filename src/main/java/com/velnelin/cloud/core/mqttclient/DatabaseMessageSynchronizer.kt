/*
 * Drains queued MQTT messages from the local database and publishes them through an IClient,
 * deleting each one once the client reports it as sent. syncMessages starts a drain in the
 * background. A one-permit semaphore runs drains one at a time. waitForAlreadyEnqueuedOperation
 * lets a caller wait for a running drain to finish before going on. performSend walks the queue
 * and turns each callback-based publish into a suspending Boolean through sendMessage.
 */
package com.velnelin.cloud.core.mqttclient

import android.text.TextUtils
import com.velnelin.cloud.core.TexaCloudConstants.TIMBER_SECTION_UDM
import com.velnelin.cloud.core.logging.TexaCloudLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object DatabaseMessageSynchronizer {

    /**
     * With a single permit, a drain and a wait in waitForAlreadyEnqueuedOperation never overlap,
     * and a second syncMessages call suspends until the first drain releases the permit.
     */
    private val semaphore = Semaphore(1)

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later syncMessages calls
     * can still launch.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun syncMessages(clientWrap: IClient, databaseHelper: TexaMessagingDatabaseHelper) {
        TexaCloudLog.v(
            "ContentValues",
            "Scheduled send queued messages from client: %1\$s",
            clientWrap.connectionOptions.deviceIdentier
        )

        // The returned Deferred is discarded, so failures are caught and logged inside rather than
        // reaching any await.
        coroutineScope.async {
            semaphore.withPermit {
                try {
                    performSend(clientWrap, databaseHelper)
                } catch (exception: Exception) {
                    TexaCloudLog.e(
                        TIMBER_SECTION_UDM,
                        exception,
                        "Caught exception while sending queued messages"
                    )
                }
            }
        }
    }

    /**
     * Returns true once no drain holds the permit, or false if one still holds it after 30000 ms.
     */
    internal suspend fun waitForAlreadyEnqueuedOperation(): Boolean = coroutineScope.async {
        TexaCloudLog.v(TIMBER_SECTION_UDM, "Waiting for disconnection")
        val alreadyDisconnected = withTimeoutOrNull(timeMillis = 30000) {
            // The permit is released as soon as the block returns, so true only means no drain was
            // running at that moment.
            semaphore.withPermit {
                TexaCloudLog.v(TIMBER_SECTION_UDM, "Disconnection agreed")
                return@withTimeoutOrNull true
            }
        } ?: false
        return@async alreadyDisconnected
    }.await()

    internal suspend fun performSend(
        clientWrap: IClient,
        databaseHelper: TexaMessagingDatabaseHelper
    ) {

        withContext(Dispatchers.IO) {
            val deviceIdentier = clientWrap.connectionOptions.deviceIdentier
            TexaCloudLog.v(
                "${TIMBER_SECTION_UDM}_$deviceIdentier",
                "Running send queued messages from client: %1\$s",
                deviceIdentier
            )
            for (queue in databaseHelper.queue) {
                // A lost connection stops the drain, and the remaining items stay in the database
                // for the next sync.
                if (!clientWrap.isConnected) {
                    TexaCloudLog.w(
                        "${TIMBER_SECTION_UDM}_$deviceIdentier",
                        "Unable to dequeue message while disconnected"
                    )
                    break
                }

                // Items with a null or empty payload or an empty topic are skipped but not
                // deleted.
                if (queue.payload != null && queue.payload.isNotEmpty() && !TextUtils.isEmpty(queue.topic)) {
                    try {
                        val didSend = async {
                            // If the callback does not arrive within 30000 ms, withTimeout throws.
                            // The catch below logs it, and the loop moves on to the next item with
                            // this one still queued.
                            withTimeout(30000) {
                                sendMessage(clientWrap, queue)
                            }
                        }.await()

                        // onFailure resumes with false, so a rejected publish also leaves the item
                        // in the database.
                        if (didSend) {
                            // Delete queue item
                            databaseHelper.deleteQueueItem(queue.uuid)
                        }
                    } catch (exception: Exception) {
                        TexaCloudLog.e(
                            "${TIMBER_SECTION_UDM}_$deviceIdentier",
                            exception,
                            "Caught exception while dequeueing messageQueueItem"
                        )
                    }
                }

                TexaCloudLog.v(
                    "${TIMBER_SECTION_UDM}_$deviceIdentier",
                    "Completed send queued messages from client: %1\$s",
                    deviceIdentier
                )
            }
        }
    }

    /**
     * Suspends until publishAsync calls back, resuming with true from onSuccess or false from
     * onFailure.
     */
    internal suspend fun sendMessage(clientWrap: IClient, queueMessage: TexaMessagingQueue) = suspendCancellableCoroutine<Boolean> {
        clientWrap.publishAsync(
            queueMessage.topic,
            queueMessage.payload,
            queueMessage.qos,
            queueMessage.retained,
            false,
            object:IClientActionCallback {
                override fun onSuccess(client: IClient) {
                    TexaCloudLog.v(
                        "${TIMBER_SECTION_UDM}_${clientWrap.connectionOptions.deviceIdentier}",
                        "Message sent from queue"
                    )
                    // The empty lambda is the onCancellation handler, so nothing extra runs if the
                    // coroutine was cancelled first.
                    it.resume(true) { }
                }

                override fun onFailure(client: IClient, throwable: Throwable) {
                    TexaCloudLog.e(
                        "${TIMBER_SECTION_UDM}_${clientWrap.connectionOptions.deviceIdentier}",
                        throwable,
                        "Message not sent from queue"
                    )
                    it.resume(false) { }
                }
            }
        )
    }

}
