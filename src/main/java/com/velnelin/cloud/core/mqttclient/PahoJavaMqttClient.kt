/*
 * Wraps a Paho asynchronous MQTT client, turning the given connection options into Paho connect
 * options and relaying each connect, disconnect, publish, subscribe and unsubscribe outcome to the
 * caller's callback proxy. Connect and disconnect share one pending-operation slot,
 * operationToken, so only one of them can run at a time, and isConnected reports false while
 * either is in flight. Broker events such as reconnects, lost connections, incoming messages and
 * delivery acknowledgements reach the registered client callback through the MqttCallbackExtended
 * methods. Failed publishes can fall back to a local database queue, which
 * DatabaseMessageSynchronizer drains after a successful connect and after each queued insert.
 */
package com.velnelin.cloud.core.mqttclient

import android.content.Context

import com.velnelin.cloud.core.TexaCloudConstants
import com.velnelin.cloud.core.logging.TexaCloudLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttSecurityException
import org.eclipse.paho.client.mqttv3.MqttToken
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/** Class wrapping some Paho MQTT Client APIs for convenience and calling back to the client callbacks. */
class PahoJavaMqttClient(
    context: Context,
    private val connectionOptions: ConnectionOptions
) : IClient,
    MqttCallbackExtended {
    override fun getConnectionOptions() = connectionOptions
    /**
     * Holds messages that could not be published; queueMessage inserts into it and
     * DatabaseMessageSynchronizer reads from it.
     */
    private val mDatabaseHelper = TexaMessagingDatabaseHelper(context)
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Starts as a proxy around null until setClientCallback replaces it, so broker events that
     * arrive before registration go to that empty proxy.
     */
    private var iClientCallback: ClientCallbackProxy
    private val mqttConnectOptions: MqttConnectOptions
    /**
     * Stays null if the constructor fails to build the Paho client; every operation checks for
     * that and reports failure instead of throwing.
     */
    var mqttAsyncClient: MqttAsyncClient? = null
    /**
     * Marks a connect or disconnect as pending: reserveOperation fills it with a placeholder
     * token, the real Paho token then replaces that, and completion paths set it back to null. It
     * is volatile because Paho callback threads and the IO coroutine write it.
     */
    @Volatile
    var operationToken: IMqttToken? = null

    init {
        iClientCallback = ClientCallbackProxy(null)
        mqttConnectOptions = MqttConnectOptions()
        mqttConnectOptions.isAutomaticReconnect = connectionOptions.isAutomaticReconnect
        mqttConnectOptions.isCleanSession = connectionOptions.isCleanSession
        mqttConnectOptions.keepAliveInterval = connectionOptions.keepAliveInterval
        mqttConnectOptions.connectionTimeout = connectionOptions.connectionTimeout

        // Always use MQTT 3.1.1 (protocol level 4), regardless of the Paho default.
        mqttConnectOptions.mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1

        // Credentials are copied only when present, so null fields leave Paho's own defaults
        // untouched.
        if (connectionOptions.userName != null) {
            mqttConnectOptions.userName = connectionOptions.userName
        }
        if (connectionOptions.password != null) {
            mqttConnectOptions.password = connectionOptions.password
        }

        // generate the options to connect to the Mqtt Client
        try {
            // MemoryPersistence keeps Paho's in-flight state in memory only, so nothing survives a
            // process restart except what queueMessage wrote to the database.
            mqttAsyncClient =
                MqttAsyncClient(connectionOptions.uri.toString(), connectionOptions.deviceIdentier, MemoryPersistence())
        } catch (e: MqttException) {
            TexaCloudLog.e(
                TAG, e,
                "Unable to create mqtt async client"
            )
        }
        // Registering this object is what routes connectComplete, connectionLost, messageArrived
        // and deliveryComplete back into this class.
        mqttAsyncClient?.setCallback(this)
    }

    override fun isConnected(): Boolean {
        // All three checks must hold, so a client that is connected at the socket level still
        // reads as disconnected while a connect or disconnect is pending.
        return mqttAsyncClient != null && operationToken == null && mqttAsyncClient?.isConnected == true
    }

    /**
     * Synchronized makes the check and the set happen as one step, so two threads cannot both
     * reserve the slot. The placeholder token only marks the slot as taken until the real Paho
     * token replaces it.
     */
    @Synchronized
    private fun reserveOperation(): Boolean {
        if (operationToken != null) return false
        operationToken = MqttToken(connectionOptions.deviceIdentier)
        return true
    }

    override fun setWill(topic: String, payload: ByteArray, qos: MqttQOS, retained: Boolean) {
        // Only changes the stored connect options, so the will takes effect on the next
        // connectAsync, not on a live connection.
        mqttConnectOptions.setWill(topic, payload, qos.ID, retained)
    }

    override fun connectAsync(clientActionCallback: IClientActionCallback?) {
        val clientActionCallbackProxy = ClientActionCallbackProxy(clientActionCallback)

        // A connect is rejected while another connect or disconnect holds the slot.
        if (!reserveOperation()) {
            clientActionCallbackProxy.onFailure(
                this,
                ClientException(
                    ClientException.ERROR_CODE_GENERIC,
                    Exception("An operation is already pending")
                )
            )
            return
        }

        if (mqttAsyncClient == null) {
            clientActionCallbackProxy.onFailure(
                this,
                ClientException(
                    ClientException.ERROR_CODE_GENERIC,
                    Exception("Client not ready.")
                )
            )
            // The slot was reserved just above, so it has to be released here or every later
            // connect and disconnect would be refused.
            operationToken = null
            return
        }

        // Guards against reporting the same failure twice when Paho calls onFailure and
        // waitForCompletion also throws.
        val failureReported = AtomicBoolean(false)
        try {
            val token = mqttAsyncClient?.connect(mqttConnectOptions)
            operationToken = token

            token?.actionCallback = object : IMqttActionListener {
                override fun onSuccess(iMqttToken: IMqttToken) {
                    operationToken = null
                    clientActionCallbackProxy.onSuccess(this@PahoJavaMqttClient)

                    // Queued database messages are only pushed once the connection is up, and only
                    // when the options allow dequeuing on connect.
                    if (connectionOptions.canDequeueMessagesOnConnection()) {
                        DatabaseMessageSynchronizer.syncMessages(
                            this@PahoJavaMqttClient,
                            mDatabaseHelper
                        )
                    }
                }

                override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable) {
                    if (failureReported.compareAndSet(false, true)) {
                        operationToken = null
                        manageConnecionException(clientActionCallbackProxy, throwable)
                    }
                }
            }

            // Blocks the calling thread for up to 30000 ms until the connect finishes; a timeout
            // or failure surfaces as an exception caught below.
            operationToken?.waitForCompletion(30000)
        } catch (e: Exception) {
            if (failureReported.compareAndSet(false, true)) {
                operationToken = null
                manageConnecionException(clientActionCallbackProxy, e)
            }
        }
    }

    /**
     * Builds the ClientException from the cause, treating security exceptions with reason code 4
     * or 5 as authentication errors and everything else as generic. With reason code 32000 it also
     * starts a disconnect; clearing the slot first lets that disconnect reserve it.
     */
    private fun manageConnecionException(
        clientActionCallbackProxy: ClientActionCallbackProxy,
        throwable: Throwable
    ) {
        var exc = ClientException(ClientException.ERROR_CODE_GENERIC, throwable)
        if (throwable is MqttSecurityException) {
            if (throwable.reasonCode.toInt() == 5 || throwable.reasonCode.toInt() == 4) {
                exc = ClientException(ClientException.ERROR_CODE_AUTHENTICATION, throwable)
            }
        }

        operationToken = null
        if (throwable is MqttException && throwable.reasonCode == 32000) {
            disconnectAsync(null)
        }

        clientActionCallbackProxy.onFailure(this, exc)
    }

    override fun disconnectAsync(clientActionCallback: IClientActionCallback?) {
        val clientActionCallbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Shares the same slot as connectAsync, so a disconnect is refused while a connect is
        // still pending.
        if (!reserveOperation()) {
            clientActionCallbackProxy.onFailure(
                this,
                ClientException(
                    ClientException.ERROR_CODE_GENERIC,
                    Exception("An operation is already pending")
                )
            )
            return
        }

        try {
            // The wait for queued database work and the disconnect both run on an IO coroutine, so
            // this method returns right after launching it.
            coroutineScope.launch(Dispatchers.IO) {
                // Wait for any already enqueued operation before disconnecting.
                try {
                    // Lets any database sync already in progress finish before the connection goes
                    // away; a failure in that wait does not stop the disconnect.
                    DatabaseMessageSynchronizer.waitForAlreadyEnqueuedOperation()
                } catch (ignored: Exception) {
                }

                // Ensures exactly one success or failure callback even if the listener fires and
                // waitForCompletion throws as well.
                val completed = AtomicBoolean(false)
                try {
                    operationToken = mqttAsyncClient?.disconnect()

                    operationToken?.actionCallback = object : IMqttActionListener {
                        override fun onSuccess(iMqttToken: IMqttToken) {
                            if (completed.compareAndSet(false, true)) {
                                clientActionCallbackProxy.onSuccess(this@PahoJavaMqttClient)
                                operationToken = null
                            }
                        }

                        override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable) {
                            if (completed.compareAndSet(false, true)) {
                                clientActionCallbackProxy.onFailure(this@PahoJavaMqttClient, throwable)
                                operationToken = null
                            }
                        }
                    }
                    // Waits up to 5000 ms, but only on the coroutine's thread and not on the
                    // caller's.
                    operationToken?.waitForCompletion(5000)
                } catch (e: Exception) {
                    if (completed.compareAndSet(false, true)) {
                        clientActionCallbackProxy.onFailure(this@PahoJavaMqttClient, e)
                        operationToken = null
                    }
                }
            }
        } catch (e: Exception) {
            // Reached only if launching the coroutine itself throws; the slot is released so later
            // operations are not blocked.
            clientActionCallbackProxy.onFailure(this, e)
            operationToken = null
        }
    }

    override fun publishAsync(
        topic: String,
        payload: ByteArray?,
        qos: MqttQOS,
        retain: Boolean,
        useDBFallback: Boolean,
        clientActionCallback: IClientActionCallback?
    ) {
        // The placeholder is used as a regular expression, and each match is replaced with the
        // device identifier. For example, with device id abc, a topic like
        // devices/<placeholder>/events becomes devices/abc/events.
        val outTopic = if (topic.contains(TexaCloudConstants.TOPIC_DEVICE_IDENTIFIER_PLACEHOLDER)) {
            topic.replace(
                Regex(TexaCloudConstants.TOPIC_DEVICE_IDENTIFIER_PLACEHOLDER),
                connectionOptions.deviceIdentier
            )
        } else {
            topic
        }

        val clientActionCallbackProxy = ClientActionCallbackProxy(clientActionCallback)
        var outPayload = payload
        val interceptor = connectionOptions.getMessageInterceptor()
        if (interceptor != null) {
            TexaCloudLog.v(
                "UDM_PAHO_CLIENT_" + connectionOptions.uri.toString(),
                "Found a message interceptor, requesting message update"
            )
            // The interceptor may rewrite the payload; a null or empty result cancels the publish
            // before anything reaches the client.
            outPayload = interceptor.updateMessage(payload)
            if (outPayload == null || outPayload.isEmpty()) {
                clientActionCallbackProxy.onFailure(
                    this,
                    Exception("Interceptor has returned an empty message.")
                )
                return
            }
        }

        try {
            if (mqttAsyncClient == null) {
                clientActionCallbackProxy.onFailure(this, Exception("Client is not valid."))
                return
            }

            // Publishes do not use the operation slot, so they can run while a connect or
            // disconnect is pending.
            mqttAsyncClient?.publish(
                outTopic,
                outPayload,
                qos.ID,
                retain,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(iMqttToken: IMqttToken) {
                        clientActionCallbackProxy.onSuccess(this@PahoJavaMqttClient)
                    }

                    override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable) {
                        clientActionCallbackProxy.onFailure(this@PahoJavaMqttClient, throwable)
                        if (useDBFallback) {
                            TexaCloudLog.w(
                                "UDM_PAHO_CLIENT_" + connectionOptions.uri.toString(),
                                "Message stored in DB due to failure."
                            )
                            // The fallback queues the topic and payload as they were passed in,
                            // not the substituted topic or the interceptor's output.
                            queueMessage(topic, payload, qos, retain, null)
                        }
                    }
                }
            )
        } catch (e: Exception) {
            clientActionCallbackProxy.onFailure(this, e)
            // Synchronous publish errors, such as a disconnected client, take the same database
            // fallback as asynchronous failures.
            if (useDBFallback) {
                TexaCloudLog.w(
                    "UDM_PAHO_CLIENT_" + connectionOptions.uri.toString(),
                    "Message stored in DB due to failure."
                )
                queueMessage(topic, payload, qos, retain, null)
            }
        }
    }

    override fun queueMessage(
        topic: String,
        payload: ByteArray?,
        qos: MqttQOS,
        retain: Boolean,
        clientActionCallback: IClientActionCallback?
    ) {
        // Queue the message
        val clientActionProxy = ClientActionCallbackProxy(clientActionCallback)
        // The helper returns -1 when the row could not be written; any other value counts as
        // success.
        if (mDatabaseHelper.insertQueueItem(
                connectionOptions.deviceIdentier,
                payload,
                topic,
                qos, retain
            ) == -1L
        ) {
            clientActionProxy.onFailure(
                this@PahoJavaMqttClient,
                Throwable("Unable to insert message in the database, row = -1")
            )
        } else {
            clientActionProxy.onSuccess(this@PahoJavaMqttClient)
        }
        // A sync is started whether or not the insert succeeded, so earlier queued messages still
        // get a chance to go out.
        DatabaseMessageSynchronizer.syncMessages(this, mDatabaseHelper)
    }

    override fun subscribeAsync(
        topic: String,
        qos: MqttQOS,
        clientActionCallback: IClientActionCallback?
    ) {
        val clientActionCallbackProxy = ClientActionCallbackProxy(clientActionCallback)

        try {
            if (mqttAsyncClient == null) {
                clientActionCallbackProxy.onFailure(this, Exception("Client is not valid."))
                return
            }
            mqttAsyncClient?.subscribe(
                topic,
                qos.ID,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(iMqttToken: IMqttToken) {
                        clientActionCallbackProxy.onSuccess(this@PahoJavaMqttClient)
                    }

                    override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable) {
                        clientActionCallbackProxy.onFailure(this@PahoJavaMqttClient, throwable)
                    }
                }
            )
        } catch (e: Exception) {
            clientActionCallbackProxy.onFailure(this, e)
            // A synchronous subscribe error is also treated as a lost connection, which may
            // disconnect the client and notifies the registered callback.
            connectionLost(e)
        }
    }

    override fun unsubscribeAsync(topic: String, clientActionCallback: IClientActionCallback?) {
        val clientActionCallbackProxy = ClientActionCallbackProxy(clientActionCallback)

        try {
            if (mqttAsyncClient == null) {
                clientActionCallbackProxy.onFailure(this, Exception("Client is not valid."))
                return
            }
            mqttAsyncClient?.unsubscribe(
                topic,
                null,
                object : IMqttActionListener {
                    override fun onSuccess(iMqttToken: IMqttToken) {
                        clientActionCallbackProxy.onSuccess(this@PahoJavaMqttClient)
                    }

                    override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable) {
                        clientActionCallbackProxy.onFailure(this@PahoJavaMqttClient, throwable)
                    }
                }
            )
        } catch (e: Exception) {
            clientActionCallbackProxy.onFailure(this, e)
        }
    }

    override fun setClientCallback(clientCallback: IClientCallback?) {
        // Wrapping in the proxy lets callers pass null to unregister without breaking the event
        // methods.
        iClientCallback = ClientCallbackProxy(clientCallback)
    }

    /*MqttCallbackExtended*/
    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        // Paho calls this on the first connect and on automatic reconnects, so the slot is freed
        // even when no connectAsync listener ran.
        operationToken = null
        iClientCallback.onConnectionCompleted(this, reconnect)
    }

    override fun connectionLost(cause: Throwable?) {
        // disconnect in case of no reconnection
        if (!connectionOptions.isAutomaticReconnect) {
            try {
                // Returning here leaves the whole method, so with no client neither the callback
                // nor the slot reset below runs.
                if (mqttAsyncClient == null) return
                mqttAsyncClient?.disconnect()
                TexaCloudLog.v(
                    "UDM_PAHO_CLIENT",
                    "MQTT Client %1\$s disconnected on connection lost.",
                    connectionOptions.deviceIdentier
                )
            } catch (ignored: Exception) {
            }
        }

        // Listeners are notified only when a cause is given; a null cause skips the notification,
        // but the slot is still cleared.
        cause?.let { iClientCallback.onConnectionLost(this, ClientException(ClientException.ERROR_CODE_CONNECTION_LOST, it)) }
        operationToken = null
    }

    override fun messageArrived(topic: String, message: MqttMessage) {
        // The message id is passed on as a string, along with the QoS, retained and duplicate
        // flags exactly as Paho reports them.
        iClientCallback.onMessageArrived(
            this, topic, message.id.toString(), message.payload,
            message.qos, message.isRetained, message.isDuplicate
        )
    }

    override fun deliveryComplete(token: IMqttDeliveryToken) {
        // Receives the Paho message id as a string, the same form messageArrived uses for incoming
        // ids.
        iClientCallback.onPublishCompleted(this, token.messageId.toString())
    }

    companion object {
        /**
         * Log tag used for the client-creation error in the constructor; the other log calls build
         * their own tags.
         */
        private val TAG: String = PahoJavaMqttClient::class.java.simpleName
        private const val URL_PREFIX = "wss://"
        private const val URL_SUFFIX = ":443/\$iothub/websocket?iothub-no-client-cert=true"
    }
}
