/*
 * Adapts the Azure IoT Hub device SDK to the IClient interface. The constructor builds a
 * DeviceClient from the options' password, used as the connection string, picks a retry policy,
 * and registers status and message callbacks. The status callback records the last SDK status,
 * which isConnected reads, and forwards connect and loss events to the listener proxy. Incoming
 * hub messages go to the same proxy. connectAsync must run before publishing; failed publishes can
 * be stored through queueMessage, and each queue insert starts a database sync pass with this
 * client.
 */
package com.velnelin.cloud.core.mqttclient;

import android.content.Context;

import com.microsoft.azure.sdk.iot.device.DeviceClient;
import com.microsoft.azure.sdk.iot.device.DeviceTwin.DeviceMethodData;
import com.microsoft.azure.sdk.iot.device.IotHubClientProtocol;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeCallback;
import com.microsoft.azure.sdk.iot.device.IotHubConnectionStatusChangeReason;
import com.microsoft.azure.sdk.iot.device.IotHubEventCallback;
import com.microsoft.azure.sdk.iot.device.IotHubMessageResult;
import com.microsoft.azure.sdk.iot.device.IotHubStatusCode;
import com.microsoft.azure.sdk.iot.device.Message;
import com.microsoft.azure.sdk.iot.device.transport.ExponentialBackoffWithJitter;
import com.microsoft.azure.sdk.iot.device.transport.IotHubConnectionStatus;
import com.microsoft.azure.sdk.iot.device.transport.NoRetry;
import com.microsoft.azure.sdk.iot.device.transport.mqtt.exceptions.MqttBadUsernameOrPasswordException;
import com.microsoft.azure.sdk.iot.device.transport.mqtt.exceptions.MqttUnauthorizedException;
import com.velnelin.cloud.core.logging.TexaCloudLog;

import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class AzureMqttClient implements IClient {

    private static final String TAG = AzureMqttClient.class.getSimpleName();

    private ConnectionOptions connectionOptions;

    /**
     * Null when creating the SDK client failed; every async method checks it and reports failure
     * instead of calling the SDK.
     */
    private DeviceClient iotDeviceClient;

    /**
     * Never null: it starts out wrapping no listener, so SDK events that arrive before
     * setClientCallback are dropped.
     */
    private ClientCallbackProxy iClientCallback;

    private final TexaMessagingDatabaseHelper mDatabaseHelper;

    /**
     * Written only by the status callback; it stays null until the SDK reports its first status
     * change.
     */
    private IotHubConnectionStatus lastStatus;

    public AzureMqttClient(Context mcContext, ConnectionOptions connectionOptions) {
        this.connectionOptions = connectionOptions;
        this.iClientCallback = new ClientCallbackProxy(null);
        mDatabaseHelper = new TexaMessagingDatabaseHelper(mcContext);

        try {
            // The stored password serves as the IoT Hub connection string; a null password makes
            // new String throw, which is caught below and leaves iotDeviceClient null.
            iotDeviceClient = new DeviceClient(new String(connectionOptions.getPassword()), IotHubClientProtocol.MQTT);
            // Automatic reconnect maps to the SDK's exponential backoff policy; otherwise NoRetry
            // is set.
            iotDeviceClient.setRetryPolicy(this.connectionOptions.isAutomaticReconnect() ?
                    new ExponentialBackoffWithJitter() :
                    new NoRetry());
            // connectionCallback is already assigned here because instance field initializers run
            // before the constructor body.
            iotDeviceClient.registerConnectionStatusChangeCallback(connectionCallback, null);

            // iClientCallback is read when each message arrives, so a listener set later through
            // setClientCallback still receives messages.
            iotDeviceClient.setMessageCallback((message, callbackContext) -> {
                // No MQTT topic, QoS or flags are taken from the hub message; the fixed values
                // null, 0, false and false are passed instead.
                iClientCallback.onMessageArrived(AzureMqttClient.this, null, message.getMessageId(), message.getBytes(), 0, false, false);
                // COMPLETE acknowledges the message to the hub once the listener returns, whatever
                // the listener did with it.
                return IotHubMessageResult.COMPLETE;
            }, null);

        } catch (Exception e) {
            // The error is only logged; if the client was never built, the async methods later
            // fail with "Device client not created".
            TexaCloudLog.e(loggingSection(), e, "Failed to connect");
        }
    }

    private IotHubConnectionStatusChangeCallback connectionCallback =
            (lastStatus, reason, throwable, callbackContext) -> {
                TexaCloudLog.i(loggingSection(), "Changed iot connection  ->  status: %1$s, reason: %2$s", lastStatus, reason);
                TexaCloudLog.i(loggingSection(), "\n \n#################################################\n" +
                        "\t\tIOT HUB %1$s \n" +
                        "\t\tURI: %2$s \n" +
                        "\t\tClientID:%3$s\n" +
                        "\t\tChange Reason:%4$s\n" +
                        "#################################################", lastStatus, connectionOptions.getUri(), connectionOptions.getDeviceIdentier(), reason);
                if (throwable != null) {
                    TexaCloudLog.e(loggingSection(), throwable, "Exception in connection callback.");
                }

                // The lambda parameter shadows the field, and inside a lambda this is the
                // enclosing client, so this.lastStatus writes the field that isConnected reads.
                this.lastStatus = lastStatus;
                // Any status other than the three listed produces no listener call.
                switch (lastStatus) {
                    case CONNECTED:
                        // The reconnect flag is always false, so a first connect and a connect
                        // after retrying look the same to the listener.
                        iClientCallback.onConnectionCompleted(this, false);
                        break;
                    case DISCONNECTED:
                    case DISCONNECTED_RETRYING:
                        // A lost network is reported only when automatic reconnection is enabled
                        if (reason == IotHubConnectionStatusChangeReason.RETRY_EXPIRED ||
                                reason == IotHubConnectionStatusChangeReason.BAD_CREDENTIAL ||
                                reason == IotHubConnectionStatusChangeReason.COMMUNICATION_ERROR ||
                                reason == IotHubConnectionStatusChangeReason.EXPIRED_SAS_TOKEN ||
                                (reason == IotHubConnectionStatusChangeReason.NO_NETWORK && connectionOptions.isAutomaticReconnect())) {
                            // Example: DISCONNECTED_RETRYING with NO_NETWORK and automatic
                            // reconnect off calls nothing here, and any reason outside the list
                            // calls nothing either.
                            iClientCallback.onConnectionLost(this, throwable);
                        }
                        break;
                }
            };

    @Override
    public ConnectionOptions getConnectionOptions() {
        return this.connectionOptions;
    }

    @Override
    public boolean isConnected() {
        // Reflects only the last status the SDK reported, not a live check of the link.
        return lastStatus != null && lastStatus == IotHubConnectionStatus.CONNECTED;
    }

    @Override
    public void connectAsync(IClientActionCallback actionCallback) {
        // The proxy lets callers pass a null callback.
        ClientActionCallbackProxy proxyCallback = new ClientActionCallbackProxy(actionCallback);
        if (iotDeviceClient == null) {
            proxyCallback.onFailure(this, new ClientException(ClientException.ERROR_CODE_GENERIC, new Throwable("Device client not created")));
            return;
        }
        try {
            // open is called on the caller's thread, so the callback fires before connectAsync
            // returns.
            iotDeviceClient.open();
            // The result of the direct-method subscription reaches only
            // DeviceMethodStatusCallBack's log, not actionCallback.
            iotDeviceClient.subscribeToDeviceMethod(new DeviceMethodCallback(), null, new DeviceMethodStatusCallBack(), null);
            proxyCallback.onSuccess(this);
        } catch (IOException e) {
            ClientException clientException = new ClientException(ClientException.ERROR_CODE_GENERIC, e);
            // The MQTT reason sits two causes deep: e wraps a cause, which wraps it. If e has no
            // cause, cause is null and the error stays generic.
            Throwable cause = e.getCause() != null ? e.getCause().getCause() : null;
            // Paho reason codes NOT_AUTHORIZED and FAILED_AUTHENTICATION become
            // ERROR_CODE_AUTHENTICATION; other reason codes keep ERROR_CODE_GENERIC.
            if (cause != null && cause instanceof MqttSecurityException) {
                MqttSecurityException mre = (MqttSecurityException) cause;
                if (mre.getReasonCode() == MqttSecurityException.REASON_CODE_NOT_AUTHORIZED ||
                        mre.getReasonCode() == MqttSecurityException.REASON_CODE_FAILED_AUTHENTICATION) {
                    clientException = new ClientException(ClientException.ERROR_CODE_AUTHENTICATION, cause);
                }
            }
            // The SDK's own MQTT authentication exceptions at the same depth map to the same code.
            if (cause instanceof MqttUnauthorizedException ||
                    cause instanceof MqttBadUsernameOrPasswordException) {
                clientException = new ClientException(ClientException.ERROR_CODE_AUTHENTICATION, cause);
            }

            // Only IOException is caught; any other exception from open or the subscription
            // propagates to the caller without calling actionCallback.
            proxyCallback.onFailure(this, clientException);
        }
    }

    @Override
    public void disconnectAsync(IClientActionCallback actionCallback) {
        ClientActionCallbackProxy proxyCallback = new ClientActionCallbackProxy(actionCallback);
        if (iotDeviceClient == null) {
            proxyCallback.onFailure(this, new ClientException(ClientException.ERROR_CODE_GENERIC, new Throwable("Device client not created")));
            return;
        }
        try {
            // lastStatus is not cleared here; it changes only when the SDK reports a new status.
            iotDeviceClient.closeNow();
            proxyCallback.onSuccess(this);
        } catch (IOException e) {
            proxyCallback.onFailure(this, new ClientException(ClientException.ERROR_CODE_GENERIC, e));
        }
    }

    @Override
    public void publishAsync(String topic, byte[] payload, MqttQOS qos, boolean retained, boolean doQueue, IClientActionCallback actionCallback) {
        ClientActionCallbackProxy proxyCallback = new ClientActionCallbackProxy(actionCallback);
        if (iotDeviceClient == null) {
            proxyCallback.onFailure(this, new ClientException(ClientException.ERROR_CODE_GENERIC, new Throwable("Device client not created")));
            return;
        }
        // Only the payload becomes the hub message; topic, qos and retained are used only if the
        // message is queued after a failure.
        iotDeviceClient.sendEventAsync(
                new Message(payload),
                (code, callbackContext) -> {
                    // OK and OK_EMPTY both count as delivered; every other status code is reported
                    // as a failure.
                    if (IotHubStatusCode.OK_EMPTY != code && IotHubStatusCode.OK != code) {
                        proxyCallback.onFailure(this, new ClientException(ClientException.ERROR_CODE_GENERIC,
                                new Throwable("Message not sent, status:" + code)));
                        // The failure is reported before queuing, and the queue outcome is not
                        // reported because queueMessage gets a null summary callback.
                        if (doQueue) {
                            TexaCloudLog.w(loggingSection(), "Message stored in DB due to failure.");
                            queueMessage(topic, payload, qos, retained, null);
                        }
                    } else {
                        proxyCallback.onSuccess(this);
                    }
                },
                null);
    }

    @Override
    public void queueMessage(String topic, byte[] payload, MqttQOS qos, boolean retained, IClientActionCallback summaryCallback) {
        ClientActionCallbackProxy summaryCallbackProxy = new ClientActionCallbackProxy(summaryCallback);

        // The row is stored under this client's device identifier, together with topic, qos and
        // retained.
        long result = this.mDatabaseHelper.insertQueueItem(this.connectionOptions.getDeviceIdentier(),
                payload,
                topic,
                qos,
                retained);

        // A result of -1 is treated as a failed insert; any other value counts as a stored row.
        if (result == -1) {
            summaryCallbackProxy.onFailure(this,
                    new Throwable("Unable to insert message in the database, row = -1"));
        } else {
            summaryCallbackProxy.onSuccess(this);
        }

        // Runs after every insert, whether it succeeded or not, so a failed insert still starts a
        // sync pass.
        DatabaseMessageSynchronizer.INSTANCE.syncMessages(this, this.mDatabaseHelper);
    }

    @Override
    public void subscribeAsync(String topic, MqttQOS qos, IClientActionCallback actionCallback) {


        // Calls the callback directly, without the null-safe proxy, so actionCallback must not be
        // null; nothing is sent to the hub.
        actionCallback.onSuccess(this);
    }

    @Override
    public void unsubscribeAsync(String topic, IClientActionCallback actionCallback) {
        TexaCloudLog.w(loggingSection(), "Unsubscribe not implemented");
    }

    @Override
    public void setClientCallback(IClientCallback callback) {
        // Replaces the proxy instead of calling set on it; passing null makes later events drop
        // silently.
        this.iClientCallback = new ClientCallbackProxy(callback);
    }

    @Override
    public void setWill(String topic, byte[] payload, MqttQOS qos, boolean retained) {
        TexaCloudLog.e(loggingSection(), "Will not implemented");
    }

    private String loggingSection() {
        // The log tag is built from the URI, so a null URI in the options throws here and in every
        // log call of the status callback.
        return "UDM_AZURE_CLIENT_" + connectionOptions.getUri().toString();
    }

    /**
     * Receives the hub's answer to the direct-method subscription made in connectAsync; the status
     * is only logged.
     */
    private static class DeviceMethodStatusCallBack implements IotHubEventCallback {
        @Override
        public void execute(IotHubStatusCode status, Object context) {
            TexaCloudLog.v("UDM_AZURE_CLIENT_", "IoT Hub responded to device method operation with status %1$s", status.name());
        }
    }

    /**
     * Handler passed to subscribeToDeviceMethod in connectAsync, which the SDK calls for direct
     * method invocations from the hub.
     */
    private static class DeviceMethodCallback implements com.microsoft.azure.sdk.iot.device.DeviceTwin.DeviceMethodCallback {

        @Override
        public DeviceMethodData call(String methodName, Object methodData, Object context) {
            return null;
        }
    }
}
