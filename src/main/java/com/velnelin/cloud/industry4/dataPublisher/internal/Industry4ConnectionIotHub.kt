/*
 * Wraps a TexaCloudMessaging channel behind IIndustry4Connection. connect() builds the channel
 * once, registers this object as its long-lived callback, then blocks until a one-shot callback
 * reports success or error, or 30 seconds pass. When the channel reports a connection, this object
 * subscribes to the topic, and incoming commands are fanned out to every receiver held in a
 * weak-keyed cache. Publishing forwards to the channel and turns its response into
 * DataPublicationResult calls. All methods share the nullable channel field, which stays null
 * until connect() builds it.
 */
package com.velnelin.cloud.industry4.dataPublisher.internal

import android.content.Context

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.velnelin.cloud.core.MqttClientType
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.core.mqttclient.TexaMessagingResponse
import com.velnelin.cloud.industry4.authenticator.IAuthenticator
import com.velnelin.cloud.industry4.dataPublisher.CommandReceiver
import com.velnelin.cloud.industry4.dataPublisher.DataPublicationResult
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.udm.TexaCloudMessaging
import com.velnelin.cloud.industry4.udm.UDMCallBack

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class Industry4ConnectionIotHub(
    override val context: Context,
    override val deviceID: String,
    override val gatewayId: String,
    override val authenticator: IAuthenticator
) : IIndustry4Connection, UDMCallBack {

    private val TAG = Industry4ConnectionIotHub::class.java.simpleName

    private var channel: TexaCloudMessaging? = null
    /**
     * Keys are held weakly and compared by identity, so a receiver no longer referenced elsewhere
     * can vanish without removeCommandReceiver. Values are placeholders; only the key set is read.
     */
    private val callbackMap: Cache<CommandReceiver, Any> =
        CacheBuilder.newBuilder().weakKeys().build()

    override fun connect() {
        // The channel is built only once; later calls reuse it and only retry the connection. If
        // build() returns null, nothing ever resumes the wait, so connect() returns only after the
        // 30-second timeout.
        if (channel == null) {
            channel = TexaCloudMessaging
                .Builder(context, deviceID, gatewayId)
                .connectionOption(
                    60,
                    false, false,
                    MqttClientType.PahoJava
                )
                .authentication(authenticator)
                .build()?.apply {
                    registerCallback(this@Industry4ConnectionIotHub)
                }
        }

        // This blocks the calling thread for up to 30 seconds. Errors and the timeout are logged,
        // not rethrown, so callers must use isConnected() to learn the outcome.
        runBlocking {
            //Start event loop
            supervisorScope {
                val connectionJob: Deferred<Boolean> =
                    async {
                        // On timeout the waiting coroutine is cancelled, which fires the
                        // invokeOnCancellation hook below: it unregisters the one-shot callback
                        // and disconnects the channel.
                        withTimeout(30_000L) {
                            performConnection()
                        }
                    }
                try {
                    connectionJob.await()
                } catch (e: Exception) {
                    TexaCloudLog.e(TAG, e, "Error while trying to invoke connect() on channel: $deviceID")
                }

            }
        }
    }

    private suspend fun performConnection(): Boolean {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { coroutine ->
                val callback: UDMCallBack = object : UDMCallBack {
                    override fun onError(e: Throwable?) {
                        if (e != null) {
                            coroutine.resumeWithException(e)
                        } else {
                            coroutine.resumeWithException(Exception("Error occurred while performing connection"))
                        }

                        channel?.unregisterCallback(this)
                    }

                    override fun onConnected(deviceID: String) {
                        coroutine.resume(true)
                        channel?.unregisterCallback(this)
                    }

                    override fun onDisconnected(deviceID: String) {}

                    override fun onCommandReceived(deviceID: String, command: CommandRequest) {}
                }

                coroutine.invokeOnCancellation {
                    channel?.unregisterCallback(callback)
                    channel?.disconnect(false)
                }

                // The callback is registered before connect() so that a connection result cannot
                // arrive unobserved.
                channel?.registerCallback(callback)
                channel?.connect()
            }
        }
    }

    override fun disconnect() {
        channel?.disconnect(false)
    }

    override fun isConnected(): Boolean {
        // Comparing to true maps a null channel to false.
        return channel?.isConnected() == true;
    }

    override fun publishMessage(message: String, callback: DataPublicationResult) {
        if (channel != null) {
            channel?.publishIndustry4Message(message, object : TexaMessagingResponse() {
                override fun onSuccessResponse() {
                    callback.onSuccess()
                }

                override fun onErrorResponse(throwable: Throwable) {
                    TexaCloudLog.e(TAG, throwable, "Error while publishing message")
                    callback.onFailure()
                }
            })
        } else {
            // Without a channel, failure is reported at once and nothing is sent.
            callback.onFailure()
        }
    }

    override fun onCommandReceived(deviceID: String, cmd: CommandRequest) {
        val commandReceivers: Set<CommandReceiver> = callbackMap.asMap().keys

        for (receiver in commandReceivers) {
            receiver.onCommandReceived(deviceID, gatewayId, cmd)
        }
    }

    override fun addCommandReceiver(receiver: CommandReceiver) {
        callbackMap.put(receiver, Any())
    }

    override fun removeCommandReceiver(receiver: CommandReceiver) {
        callbackMap.invalidate(receiver)
    }

    override fun onDisconnected(deviceID: String) {}

    override fun onConnected(deviceID: String) {
        // Runs on every connected event delivered to this object, so the topic is subscribed again
        // after each reconnect.
        channel?.subscribeToTopic()
    }

    override fun onError(throwable: Throwable?) {
    }

    /**
     * Called by the garbage collector, if at all. It disconnects only a channel that still reports
     * being connected.
     */
    protected fun finalize() {
        channel?.let {
            if (it.isConnected()) {
                channel?.disconnect(false)
            }
        }
    }
}
