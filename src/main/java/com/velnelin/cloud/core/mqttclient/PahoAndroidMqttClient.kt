/*
 * Wraps the Paho Android MQTT client behind IClient. It turns Paho's per-call token listeners into
 * IClientActionCallback results through ClientActionCallbackProxy, and its connection-wide events
 * into IClientCallback calls through ClientCallbackProxy. Connection settings are copied once from
 * ConnectionOptions into MqttConnectOptions at construction, so setWill only affects connects made
 * after it is called. A non-null connectionToken or disconnectionToken marks a pending operation:
 * isConnected reports false, and further connect or disconnect requests fail at once. Messages can
 * be kept in a local database, and DatabaseMessageSynchronizer replays them after a connect when
 * the options allow it and after each queue insert.
 */
package com.velnelin.cloud.core.mqttclient

import android.content.Context

import com.velnelin.cloud.core.TexaCloudConstants
import com.velnelin.cloud.core.logging.TexaCloudLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttSecurityException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

internal class PahoAndroidMqttClient(private val context: Context, private val connectionOptions: ConnectionOptions) :
    IClient, MqttCallbackExtended {

    override fun getConnectionOptions() = connectionOptions

    companion object {
        private val TAG = PahoAndroidMqttClient::class.java.simpleName
        private const val URL_PREFIX = "wss://"
        private const val URL_SUFFIX = ":443/\$iothub/websocket?iothub-no-client-cert=true"
    }

    private val wssConnectionUrl: String

    /**
     * Returns the underlying MQTT Client.
     */
    internal val mqttAndroidClient: MqttAndroidClient
    /**
     * Built once in init and passed to every connect, so a will set through setWill stays in
     * effect for later connects too.
     */
    private val mqttConnectOptions: MqttConnectOptions
    private val mDatabaseHelper: TexaMessagingDatabaseHelper
    /**
     * Wraps null until setClientCallback replaces it, so the Paho callbacks at the end of the
     * class always go through a proxy instead of a nullable listener.
     */
    private var iClientCallback: ClientCallbackProxy = ClientCallbackProxy(null)
    /**
     * Set by connectAsync and cleared in both its success and its failure listener.
     */
    private var connectionToken: IMqttToken? = null
    /**
     * Set by the coroutine in disconnectAsync and cleared when that disconnect succeeds or fails.
     */
    internal var disconnectionToken: IMqttToken? = null
    /**
     * Covers the time in which disconnectAsync waits for the synchronizer and no
     * disconnectionToken exists yet. It is written on an IO coroutine and read from caller
     * threads.
     */
    @Volatile
    private var disconnectPending = false
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns false while a connect or disconnect is still pending, even if the transport already
     * reports connected, for example just before the connect listener clears connectionToken.
     */
    override fun isConnected(): Boolean =
        connectionToken == null && disconnectionToken == null && mqttAndroidClient.isConnected


    init {
        val connectionUrlBuilder = StringBuilder()
        connectionUrlBuilder.append(URL_PREFIX)
        connectionUrlBuilder.append(connectionOptions.uri.host)
        connectionUrlBuilder.append(URL_SUFFIX)
        wssConnectionUrl = connectionUrlBuilder.toString()

        // Uses the full uri string as the server address and deviceIdentier as the client id.
        // MemoryPersistence keeps in-flight message state in memory only.
        mqttAndroidClient = MqttAndroidClient(
            context,
            connectionOptions.uri.toString(),
            connectionOptions.deviceIdentier,
            MemoryPersistence()
        )
        // Routes connectComplete, connectionLost, messageArrived and deliveryComplete into the
        // overrides at the end of this class.
        mqttAndroidClient.setCallback(this)

        mqttConnectOptions = MqttConnectOptions()
        mqttConnectOptions.isAutomaticReconnect = connectionOptions.isAutomaticReconnect
        mqttConnectOptions.isCleanSession = connectionOptions.isCleanSession
        mqttConnectOptions.keepAliveInterval = connectionOptions.keepAliveInterval
        mqttConnectOptions.connectionTimeout = connectionOptions.connectionTimeout
        // The protocol level is fixed here whatever the options say.
        mqttConnectOptions.mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1

        // Credentials are set only when present, so a null value leaves the Paho default in place.
        connectionOptions.userName?.let { mqttConnectOptions.userName = it }
        connectionOptions.password?.let { mqttConnectOptions.password = it }

        mDatabaseHelper = TexaMessagingDatabaseHelper(context)
    }

    override fun setWill(topic: String, payload: ByteArray, qos: MqttQOS, retained: Boolean) {
        mqttConnectOptions.setWill(topic, payload, qos.ID, retained)
    }

    override fun connectAsync(clientActionCallback: IClientActionCallback?) {
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Refuses to start while any connect or disconnect is pending, and reports a generic error
        // to the caller instead.
        if (connectionToken == null && disconnectionToken == null) {
            connectionToken = mqttAndroidClient.connect(mqttConnectOptions)
            connectionToken?.let {
                it.actionCallback = object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        // Cleared before the caller is notified, so a callback that checks
                        // isConnected or calls disconnectAsync sees no pending connect.
                        connectionToken = null
                        callbackProxy.onSuccess(this@PahoAndroidMqttClient)
                        // After a successful connect, queued database messages are replayed only
                        // if the options permit dequeuing on connection.
                        if (connectionOptions.canDequeueMessagesOnConnection()) {
                            DatabaseMessageSynchronizer.syncMessages(
                                this@PahoAndroidMqttClient,
                                mDatabaseHelper
                            )
                        }
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                        var wrappedException = ClientException(
                            ClientException.ERROR_CODE_GENERIC,
                            exception
                        )
                        // Security exceptions with reason code 4 or 5 get
                        // ERROR_CODE_AUTHENTICATION; every other failure keeps the generic code.
                        if (exception is MqttSecurityException && (exception.reasonCode == 5 || exception.reasonCode == 4)) {
                            wrappedException = ClientException(
                                ClientException.ERROR_CODE_AUTHENTICATION,
                                exception
                            )
                        }
                        connectionToken = null
                        callbackProxy.onFailure(this@PahoAndroidMqttClient, wrappedException)
                    }
                }
            }
        } else {
            callbackProxy.onFailure(
                this,
                ClientException(
                    ClientException.ERROR_CODE_GENERIC,
                    Exception("An operation is already pending"),
                ),
            )
        }
    }

    override fun disconnectAsync(clientActionCallback: IClientActionCallback?) {
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Also rejects a second disconnect that arrives while the first is still waiting in its
        // coroutine.
        if (connectionToken == null && disconnectionToken == null && !disconnectPending) {
            disconnectPending = true
            // Runs off the caller's thread because waiting for the synchronizer may block.
            coroutineScope.launch(Dispatchers.IO) {

                try {
                    // Lets an enqueued database operation finish before the connection is closed;
                    // a failure here does not stop the disconnect.
                    DatabaseMessageSynchronizer.waitForAlreadyEnqueuedOperation()
                } catch (e: Exception) {
                    // Swallow exception; the disconnection proceeds anyway.
                }

                disconnectionToken = mqttAndroidClient.disconnect()
                // Cleared only after disconnectionToken is assigned, so the pending checks never
                // see both as idle in between.
                disconnectPending = false
                disconnectionToken?.actionCallback = object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        disconnectionToken = null
                        callbackProxy.onSuccess(this@PahoAndroidMqttClient)
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                        callbackProxy.onFailure(this@PahoAndroidMqttClient, exception)
                        disconnectionToken = null
                    }
                }
            }
        } else {
            callbackProxy.onFailure(
                this,
                ClientException(
                    ClientException.ERROR_CODE_GENERIC,
                    Exception("An operation is already pending"),
                )
            )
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

        var topicWithToken = topic
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Every match of the placeholder is replaced with deviceIdentier; a topic with two
        // placeholders gets both replaced.
        if (topicWithToken.contains(TexaCloudConstants.TOPIC_DEVICE_IDENTIFIER_PLACEHOLDER)) {
            val regex = Regex(TexaCloudConstants.TOPIC_DEVICE_IDENTIFIER_PLACEHOLDER)
            topicWithToken = topicWithToken.replace(regex, connectionOptions.deviceIdentier)
        }

        // Call the interceptor (if one is set) to modify the message
        var finalPayload = payload
        if (connectionOptions.messageInterceptor != null) {
            TexaCloudLog.v(
                "UDM_PAHO_CLIENT_${connectionOptions.uri}",
                "Found a message interceptor, requesting message update"
            )
            // The interceptor may rewrite the payload. A null or empty result ends the publish
            // with a failure, and nothing is sent or queued.
            finalPayload = connectionOptions.messageInterceptor!!.updateMessage(payload)

            if (finalPayload == null || finalPayload.isEmpty()) {
                callbackProxy.onFailure(this, Exception("Interceptor has returned an empty message."))
                return
            }
        }

        // The user context is null; the result arrives only through the listener below.
        mqttAndroidClient.publish(topicWithToken, finalPayload, qos.ID, retain, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                callbackProxy.onSuccess(this@PahoAndroidMqttClient)
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                callbackProxy.onFailure(this@PahoAndroidMqttClient, exception)
                // The caller gets the failure first. If fallback is on, the message is stored
                // through queueMessage with a null callback, so the caller gets no second result.
                if (useDBFallback) {
                    TexaCloudLog.w(
                        "UDM_PAHO_CLIENT_${connectionOptions.uri}",
                        "Message stored in DB due to failure.",
                    )
                    queueMessage(topic, payload, qos, retain, null)
                }
            }
        })
    }

    override fun queueMessage(
        topic: String,
        payload: ByteArray?,
        qos: MqttQOS,
        retain: Boolean,
        clientActionCallback: IClientActionCallback?
    ) {
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Stores the message under this connection's deviceIdentier; a row id of -1 is treated as
        // a failed insert.
        val rowId = mDatabaseHelper.insertQueueItem(
            connectionOptions.deviceIdentier,
            payload,
            topic,
            qos,
            retain,
        )
        if (rowId != -1L) {
            callbackProxy.onSuccess(this)
        } else {
            callbackProxy.onFailure(this, Throwable("Unable to insert message in the database, row = -1"))
        }

        // Runs whether or not the insert worked, so rows that are already queued still get a
        // chance to be sent.
        DatabaseMessageSynchronizer.syncMessages(this, mDatabaseHelper)
    }

    override fun subscribeAsync(topic: String, qos: MqttQOS, clientActionCallback: IClientActionCallback?) {
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Exceptions thrown at once by subscribe are reported to the caller and then handled as a
        // lost connection. That may disconnect the client and notify onConnectionLost.
        try {
            mqttAndroidClient.subscribe(topic, qos.ID, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    callbackProxy.onSuccess(this@PahoAndroidMqttClient)
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    callbackProxy.onFailure(this@PahoAndroidMqttClient, exception)
                }
            })
        } catch (ex: Exception) {
            callbackProxy.onFailure(this, ex)
            connectionLost(ex)
        }
    }

    override fun unsubscribeAsync(topic: String, clientActionCallback: IClientActionCallback?) {
        val callbackProxy = ClientActionCallbackProxy(clientActionCallback)
        // Unlike subscribeAsync, exceptions thrown at once by unsubscribe are not caught here and
        // reach the caller.
        mqttAndroidClient.unsubscribe(topic, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                callbackProxy.onSuccess(this@PahoAndroidMqttClient)
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                callbackProxy.onFailure(this@PahoAndroidMqttClient, exception)
            }
        })
    }

    //region MQTT ClientCallback Functions
    override fun setClientCallback(clientCallback: IClientCallback?) {
        // Replaces the proxy, so later events go only to the new listener; null is accepted.
        iClientCallback = ClientCallbackProxy(clientCallback)
    }

    /**
     * The reconnect flag from Paho is passed through unchanged, telling the listener whether this
     * was a reconnect.
     */
    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        iClientCallback.onConnectionCompleted(this, reconnect)
    }

    override fun connectionLost(cause: Throwable?) {
        // Without automatic reconnect, the client is disconnected explicitly; any exception from
        // that disconnect is ignored.
        if (!connectionOptions.isAutomaticReconnect) {
            // Manually disconnect here
            try {
                mqttAndroidClient.disconnect()
                TexaCloudLog.v(
                    "UDM_PAHO_CLIENT",
                    "MQTT Client %1\$s disconnected on connection lost.",
                    mqttAndroidClient.clientId
                )
            } catch (ex: Exception) {
                // Swallow exception as this applies only for non-reconnection cases
            }
        }
        // A null cause means no onConnectionLost notification; the path from subscribeAsync always
        // passes an exception.
        cause?.let {
            iClientCallback.onConnectionLost(
                this, ClientException(
                    ClientException.ERROR_CODE_CONNECTION_LOST, cause,
                )
            )
        }
    }

    /**
     * The message id becomes a string; payload, QoS, retained and duplicate flags pass through as
     * they are.
     */
    override fun messageArrived(topic: String, message: MqttMessage) {
        iClientCallback.onMessageArrived(
            this,
            topic,
            message.id.toString(),
            message.payload,
            message.qos,
            message.isRetained,
            message.isDuplicate
        )
    }

    override fun deliveryComplete(token: IMqttDeliveryToken) {
        // Reports the delivered message's Paho id as a string, in the same form used by
        // onMessageArrived.
        iClientCallback.onPublishCompleted(this, token.messageId.toString())
    }
    //endregion
}
