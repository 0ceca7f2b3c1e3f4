/*
 * Forwards IClientCallback events to a wrapped listener and tolerates a missing one. Connection
 * completed, connection lost, message arrived and publish completed each pass straight through, or
 * are dropped when no listener is set. AzureMqttClient keeps one of these, so SDK callbacks can
 * fire before any listener is registered.
 */
package com.velnelin.cloud.core.mqttclient;

public class ClientCallbackProxy implements IClientCallback {

    /**
     * May be null; each forwarding method checks it at call time.
     */
    private IClientCallback mClientCallback;

    public ClientCallbackProxy(IClientCallback clientCallback) {
        this.mClientCallback = clientCallback;
    }

    @Override
    public void onConnectionCompleted(IClient client, boolean reconnect) {
        if (mClientCallback != null) {
            mClientCallback.onConnectionCompleted(client, reconnect);
        }
    }

    @Override
    public void onConnectionLost(IClient client, Throwable exception) {
        if (mClientCallback != null) {
            mClientCallback.onConnectionLost(client, exception);
        }
    }

    @Override
    public void onMessageArrived(IClient client, String topic, String messageId, byte[] message, int qos, boolean retain, boolean dup) {
        if (mClientCallback != null) {
            mClientCallback.onMessageArrived(client, topic, messageId, message, qos, retain, dup);
        }
    }

    @Override
    public void onPublishCompleted(IClient client, String messageId) {
        if (mClientCallback != null) {
            mClientCallback.onPublishCompleted(client, messageId);
        }
    }

    public boolean isSet() {
        return (mClientCallback != null);
    }

    /**
     * Replaces the target in place, so anything holding this proxy sees the change on the next
     * event.
     */
    public void set(IClientCallback callback) {
        this.mClientCallback = callback;
    }

    public void reset() {
        set(null);
    }
}
