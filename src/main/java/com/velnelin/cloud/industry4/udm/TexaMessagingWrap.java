/*
 * Wraps one MQTT client for a device. initMQTTClient stores settings and the subscription topic.
 * connect() fetches credentials from the authenticator, rebuilds connection options, creates a
 * client only when the options changed, and connects asynchronously. Authentication failures
 * re-fetch credentials and retry until the third consecutive one, which is reported as an error;
 * other failures are reported at once. Publishing serializes a DTO with Gson, subscribing listens
 * on the device-bound topic, and incoming payloads become CommandRequest objects. Listeners sit in
 * a weak-keyed cache that each notify method walks.
 */
package com.velnelin.cloud.industry4.udm;

import android.content.Context;
import android.net.Uri;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnelin.cloud.core.MqttClientType;
import com.velnelin.cloud.core.TexaCloudConstants;
import com.velnelin.cloud.core.TexaCloudService;
import com.velnelin.cloud.core.logging.TexaCloudLog;
import com.velnelin.cloud.core.mqttclient.ClientException;
import com.velnelin.cloud.core.mqttclient.ClientFactory;
import com.velnelin.cloud.core.mqttclient.ConnectionOptions;
import com.velnelin.cloud.core.mqttclient.GZipUtil;
import com.velnelin.cloud.core.mqttclient.IClient;
import com.velnelin.cloud.core.mqttclient.IClientActionCallback;
import com.velnelin.cloud.core.mqttclient.IClientCallback;
import com.velnelin.cloud.core.mqttclient.MqttQOS;
import com.velnelin.cloud.core.mqttclient.TexaMessagingResponse;
import com.velnelin.cloud.industry4.authenticator.ConnectionCredentials;
import com.velnelin.cloud.industry4.authenticator.IAuthenticator;
import com.velnelin.cloud.industry4.models.commands.CommandRequest;
import com.velnelin.texacloudlib_industry4.R;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;

class TexaMessagingWrap extends TexaCloudService {

    private static final String TAG = "TexaCloudMessaging";

    /**
     * Null until the first connect() creates it, and set back to null if creation fails;
     * isConnected and publishMessage check for this.
     */
    private IClient mqttClient;

    /**
     * Rebuilt on every connect() and compared with the client's current options to decide whether
     * the client must be recreated.
     */
    private ConnectionOptions opts;

    private String subscriptionTopic;

    /**
     * Passed as the retained flag on every publish; initMQTTClient sets it false and this class
     * never changes it.
     */
    private boolean retained;

    /**
     * False from initMQTTClient, so payloads go out as plain JSON bytes.
     */
    private boolean useCompression;

    private Gson gson;

    private Context context;

    /**
     * Counts consecutive authentication failures (error code 7). It is reset to 0 when the
     * limit of 3 is reached or when a connection succeeds.
     */
    private int ReconnectionOnAuthenticationErrorAttempts = 0;

    private int keepAlive;

    private String deviceID;

    private String gatewaySerialNumber;

    private IAuthenticator authenticator;

    private boolean autoReconnect;

    private MqttClientType mqttClientType;

    /**
     * Cached after the first authenticate call and reused by later connects; it is replaced only
     * by the forced re-authentication after an authentication failure.
     */
    private ConnectionCredentials credentials;

    private boolean cleanSession;

    /**
     * With weak keys, an entry vanishes once its callback is garbage-collected, and keys compare
     * by identity. The Object values are never read, so the cache works as a weak set of
     * listeners.
     */
    private Cache<UDMCallBack, Object> mUDMCallBackObjectWeakHashMap;

    private static final int ReconnectionOnAuthenticationErrorAttemptsMax = 3;

    /**
     * Must run before any other method, since it creates the callback cache and the Gson used by
     * registerCallback, publishMessage and the message handler.
     */
    void initMQTTClient(Context context, int keepAlive, String deviceID, String gatewaySerialNumber, boolean autoReconnect,
                        MqttClientType mqttClientType, boolean cleanSession, IAuthenticator authenticator) {
        mUDMCallBackObjectWeakHashMap = CacheBuilder.newBuilder()
                .weakKeys()
                .build();
        this.context = context;
        this.deviceID = deviceID;
        this.gatewaySerialNumber = gatewaySerialNumber;

        this.cleanSession = cleanSession;
        this.autoReconnect = autoReconnect;
        this.mqttClientType = mqttClientType;
        this.keepAlive = keepAlive;
        this.useCompression = false;
        this.authenticator = authenticator;

        subscriptionTopic = TexaCloudUtils.getFormattedSubscribePath(deviceID);
        gson = new GsonBuilder().disableHtmlEscaping().create();

        // By default set retained to false.
        retained = false;
        // Manage options
        initConnectionOptions("");
    }

    /**
     * A creation failure is logged, and mqttClient is set to null.
     */
    private void initMqttClient(){
        // The callback is attached right after creation so connection, loss and message events
        // reach mClientCallback.
        try {
            mqttClient = ClientFactory.create(context, mqttClientType, opts);
            mqttClient.setClientCallback(mClientCallback);
        } catch (Exception exception) {
            mqttClient = null;
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, exception, "Error while creating MQTT Client.");
        }
    }

    /**
     * Builds a new options object each time instead of editing the old one, so connect() can
     * detect a change with equals. keepAlive serves as both keep-alive interval and connection
     * timeout.
     */
    private void initConnectionOptions(String serverURI) {
        opts = new ConnectionOptions(Uri.parse(serverURI), deviceID);
        opts.setAutomaticReconnect(autoReconnect);
        opts.setCleanSession(cleanSession);
        opts.setKeepAliveInterval(keepAlive);
        opts.setConnectionTimeout(keepAlive);
        opts.setMqttVersion(4); // 4 = 3.1.1, 3 = 3.1
        opts.setCanDequeueMessageOnConnection(false);// defining this option will discard queued messages when connection is established
    }

    /**
     * Registering the same instance twice keeps one entry. The caller must keep its own strong
     * reference, or the callback may be collected and stop receiving events.
     */
    public void registerCallback(UDMCallBack udmCallBack) {
        mUDMCallBackObjectWeakHashMap.put(udmCallBack, new Object());
    }

    public void unregisterCallback(UDMCallBack udmCallBack) {
        mUDMCallBackObjectWeakHashMap.invalidate(udmCallBack);
    }

    Context getContext() {
        return context;
    }

    String getGatewaySerialNumber() {
        return gatewaySerialNumber;
    }

    /**
     * An IllegalArgumentException from the client's isConnected is treated as not connected.
     */
    public boolean isConnected() {
        try {
            return mqttClient != null && mqttClient.isConnected();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void connect() {
        if (isConnected()) {
            TexaCloudLog.w(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Client is already connected");
            return;
        }
        TexaCloudLog.i(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Trying to connect client: %1$s", deviceID);
        // Authenticates without forcing (false) only when no credentials are cached; the retry
        // after an authentication failure passes true instead.
        if (credentials == null) {
            credentials = authenticator.authenticate(deviceID, gatewaySerialNumber, false);
        }
        // Failure is reported to the registered callbacks rather than thrown.
        if (credentials == null) {
            notifyOnError(new Exception("Unable to retrieve connection credentials."));
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Unable to retrieve connection credentials.");
            return;
        }
        String url = credentials.getEndPoint();
        if (mqttClientType != MqttClientType.Azure) {
            url = TexaCloudUtils.configureServerUri(url, credentials.getSecureConnection());
        }
        initConnectionOptions(url);
        // Username and password are set only for secure connections; Azure uses the connection
        // string as its password.
        if (credentials.getSecureConnection()) {
            opts.setUserName(credentials.getUsername());
            if (mqttClientType == MqttClientType.Azure) {
                opts.setPassword(credentials.getConnectionString());
            } else {
                opts.setPassword(credentials.getPassword());
            }
            TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "clientConnection, USERNAME: %1$s", credentials.getUsername());
        }
        // Create the client when missing or when the connection options changed.
        if (mqttClient == null || !opts.equals(mqttClient.getConnectionOptions())) {
            initMqttClient();
        }
        // Reached when initMqttClient failed and set the client to null.
        if (mqttClient == null) {
            notifyOnError(new Exception("Error while creating MQTT Client."));
            return;
        }
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Start connection to MQTT Client %1$s", deviceID);
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, opts.toString());
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Cloud Core Version --> %1$s", context.getString(R.string.texacloudlib_Core_version));
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Cloud Industry 4.0 Version --> %1$s", context.getString(R.string.texacloudlib_Industry_version));

        try {
            // Returns at once; the outcome arrives in the callback below.
            mqttClient.connectAsync(new IClientActionCallback() {
                @Override
                public void onSuccess(IClient asyncClient) {
                    ReconnectionOnAuthenticationErrorAttempts = 0;
                }

                @Override
                public void onFailure(IClient asyncClient, Throwable exception) {
                    // Error code 7 is an authentication failure
                    if (((ClientException) exception).getErrorCode() == ClientException.ERROR_CODE_AUTHENTICATION) {
                        // With a limit of 3, the first and second consecutive authentication
                        // failures re-authenticate and reconnect. The third reports an error and
                        // resets the counter to 0, so a later connect() starts counting afresh.
                        ReconnectionOnAuthenticationErrorAttempts++;
                        if (ReconnectionOnAuthenticationErrorAttempts >= ReconnectionOnAuthenticationErrorAttemptsMax) {
                            String message = String.format("Failed to connect %1$s. Due to too many authentication errors, reconnection will stop.",
                                    mqttClient.getConnectionOptions().getUri());
                            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, message);
                            ReconnectionOnAuthenticationErrorAttempts = 0;
                            notifyOnError(new Exception(message));
                        } else {
                            // Passing true asks for new credentials instead of cached ones, then
                            // connect() runs again with them; the 3-second sleep blocks whichever
                            // thread runs this callback.
                            credentials = authenticator.authenticate(deviceID, gatewaySerialNumber, true);
                            try {
                                // Wait 3 seconds before retrying
                                TimeUnit.SECONDS.sleep(3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            connect();
                        }
                    } else {
                        // Non-authentication failures are reported once, with no retry.
                        notifyOnError(exception);
                    }
                    // Logged for every failure, including those that led to a retry.
                    TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, exception, "Failed to connect %1$s", mqttClient.getConnectionOptions().getUri());
                }
            });
        } catch (Exception ex) {
            // Synchronous exceptions from connectAsync reach the callbacks as errors.
            notifyOnError(ex);
        }
    }

    /**
     * Does nothing unless connected, so call it after onConnected. It uses QoS 1 (at least once)
     * on the device-bound wildcard topic.
     */
    public void subscribeToTopic() {
        if (mqttClient != null && isConnected()) {
            mqttClient.subscribeAsync(subscriptionTopic, MqttQOS.AtLeastOnce, new IClientActionCallback() {
                @Override
                public void onSuccess(IClient asyncClient) {
                    TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Subscribed! to topic %1$s", subscriptionTopic);
                }

                @Override
                public void onFailure(IClient asyncClient, Throwable exception) {
                    notifyOnError(exception);
                }
            });
        }
    }

    /**
     * Serializes and logs before checking the client, so the JSON is logged even when it cannot be
     * sent. With a null response, the no-client and not-connected cases end silently.
     */
    void publishMessage(final String fullTopic, final Object dto, final TexaMessagingResponse response) {
        // Serialize DTO
        String commandJson = gson.toJson(dto);
        // getBytes() uses the platform default charset, which on Android is UTF-8.
        byte[] payload = useCompression ? GZipUtil.compressMQTTMessage(commandJson) : commandJson.getBytes();
        // Publish to cloud
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Publish to: %1$s", fullTopic);
        TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Publish message: %1$s", commandJson);
        if (mqttClient == null) {
            if (response != null) {
                TexaCloudLog.w(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "You cannot publish message" +
                        " before having called connect() once.");
                response.onErrorResponse(new Throwable("You cannot publish message before having called connect() once."));
            }
        } else if (mqttClient.isConnected()) {
            mqttClient.publishAsync(fullTopic, payload, MqttQOS.AtLeastOnce, retained, false, new IClientActionCallback() {
                @Override
                public void onSuccess(IClient asyncClient) {
                    TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Message sent");
                    if (response != null) {
                        response.onSuccessResponse();
                    }
                }

                @Override
                public void onFailure(IClient asyncClient, Throwable exception) {
                    if (response != null) {
                        response.onErrorResponse(exception);
                    }
                }
            });
        } else if (response != null) {
            TexaCloudLog.w(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Unable to publish, client is not connected.");
            response.onErrorResponse(new Throwable("Unable to publish, client is not connected."));
        }
    }

    /**
     * When not connected, it logs a warning and still reports success to the response; failures on
     * the connected path reach both the registered callbacks and the response.
     */
    public void unsubscribeFromTopic(final TexaMessagingResponse response) {
        if (isConnected()) {
            mqttClient.unsubscribeAsync(subscriptionTopic, new IClientActionCallback() {
                @Override
                public void onSuccess(IClient asyncClient) {
                    TexaCloudLog.v(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "UnSubscribed! from topic %1$s", subscriptionTopic);
                    if (response != null) response.onSuccessResponse();
                }

                @Override
                public void onFailure(IClient asyncClient, Throwable exception) {
                    notifyOnError(exception);
                    if (response != null) response.onErrorResponse(exception);
                }
            });
        } else {
            TexaCloudLog.w(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "Warning MQTT Client %1$s is not connected", deviceID);
            if (response != null) response.onSuccessResponse();
        }
    }

    /**
     * Works only on a client created by connect(). With reConnect true, connect() runs after a
     * successful disconnect, reusing cached credentials and, if the options are unchanged, the
     * same client.
     */
    public void disconnect(final boolean reConnect) {
        mqttClient.disconnectAsync(new IClientActionCallback() {
            @Override
            public void onSuccess(IClient asyncClient) {
                TexaCloudLog.i(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "MQTT Client disconnected");
                if (reConnect){
                    connect();
                }
            }

            @Override
            public void onFailure(IClient asyncClient, Throwable exception) {
                TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, exception, "Failed to disconnect");
            }
        });
    }

    /**
     * Each notify method walks the live key set of the weak cache, so callbacks already collected
     * are skipped and each remaining one is called once.
     */
    private void notifyOnCommandReceived(CommandRequest commandRequest) {
        for (UDMCallBack udmCallBack : mUDMCallBackObjectWeakHashMap.asMap().keySet()) {
            if (udmCallBack != null)
                udmCallBack.onCommandReceived(deviceID, commandRequest);
        }
    }

    private void notifyOnError(Throwable throwable) {
        for (UDMCallBack udmCallBack : mUDMCallBackObjectWeakHashMap.asMap().keySet()) {
            if (udmCallBack != null)
                udmCallBack.onError(throwable);
        }
    }

    private void notifyOnConnect() {
        for (UDMCallBack udmCallBack : mUDMCallBackObjectWeakHashMap.asMap().keySet()) {
            if (udmCallBack != null)
                udmCallBack.onConnected(deviceID);
        }
    }

    private void notifyOnDisconnect() {
        for (UDMCallBack udmCallBack : mUDMCallBackObjectWeakHashMap.asMap().keySet()) {
            if (udmCallBack != null)
                udmCallBack.onDisconnected(deviceID);
        }
    }

    /**
     * Attached to every client that initMqttClient creates.
     */
    private final IClientCallback mClientCallback = new IClientCallback() {
        @Override
        public void onConnectionCompleted(IClient client, boolean reconnect) {
            Uri endPoint = client.getConnectionOptions().getUri();
            TexaCloudLog.i(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID,
                    "Connected to: %1$s, isReconnection: %2$s", endPoint, reconnect);
            // A reconnect that completes while auto-reconnect is off is torn down with
            // disconnect(false), and callbacks are not told it connected.
            if (reconnect && !autoReconnect) {
                TexaCloudLog.w(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, "About to kill connection to:  %1$s", endPoint);
                // Ensure this client is killed since automatic reconnection is disabled
                disconnect(false);
            } else {
                notifyOnConnect();
            }
        }

        @Override
        public void onConnectionLost(IClient client, Throwable exception) {
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_UDM + "_" + deviceID, exception, "onConnectionLost()");
            // Only the callbacks are notified; no reconnect is started here.
            notifyOnDisconnect();
        }

        @Override
        public void onPublishCompleted(IClient client, String messageId) {
        }

        @Override
        public void onMessageArrived(IClient client, String topic, String messageId, byte[] payload,
                                     int qos, boolean retained, boolean duplicate) {

            // Null or empty payloads are logged and dropped.
            if (payload != null && payload.length > 0) {
                // The reader uses the platform default charset and is closed by
                // try-with-resources. Any parse error is logged and that message dropped, so later
                // messages are still handled.
                try (Reader reader = new InputStreamReader(new ByteArrayInputStream(payload))){
                    CommandRequest commandRequest = gson.fromJson(reader, CommandRequest.class);
                    notifyOnCommandReceived(commandRequest);
                } catch (Exception e) {
                    TexaCloudLog.e(TAG, e, "Error while deSerializing incoming payload");
                }
            } else {
                TexaCloudLog.e(TAG, "Received invalid payload");
            }
        }
    };

    @Override
    public String getTag() {
        return TAG;
    }
}
