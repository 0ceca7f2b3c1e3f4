/*
 * Wraps an optional IClientActionCallback so clients can report success or failure without null
 * checks; each call is forwarded only when a target is set.
 */
package com.velnelin.cloud.core.mqttclient;

public class ClientActionCallbackProxy implements IClientActionCallback {

    private IClientActionCallback mClientActionCallback;

    public ClientActionCallbackProxy(IClientActionCallback clientActionCallback) {
        this.mClientActionCallback = clientActionCallback;
    }

    @Override
    public void onSuccess(IClient client) {
        if (mClientActionCallback != null) {
            mClientActionCallback.onSuccess(client);
        }
    }

    @Override
    public void onFailure(IClient client, Throwable exception) {
        if (mClientActionCallback != null) {
            mClientActionCallback.onFailure(client, exception);
        }
    }

    public boolean isSet() {
        return (mClientActionCallback != null);
    }

    /**
     * The target can be swapped at any time; reset clears it, so later results are dropped.
     */
    public void set(IClientActionCallback callback) {
        this.mClientActionCallback = callback;
    }

    public void reset() {
        set(null);
    }
}
