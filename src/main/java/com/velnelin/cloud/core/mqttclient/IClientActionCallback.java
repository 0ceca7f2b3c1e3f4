/*
 * Reports the outcome of one client action: success, or failure with its cause.
 */
package com.velnelin.cloud.core.mqttclient;

public interface IClientActionCallback {

    void onSuccess(IClient client);

    void onFailure(IClient client, Throwable exception);
}
