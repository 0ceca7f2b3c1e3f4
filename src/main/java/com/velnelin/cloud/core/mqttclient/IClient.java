/*
 * The common contract for MQTT-style clients. It covers options and connection state, and
 * asynchronous connect, disconnect, publish, subscribe and unsubscribe that report through
 * IClientActionCallback. It also covers local queuing of messages and a listener for connection
 * and message events.
 */
package com.velnelin.cloud.core.mqttclient;

public interface IClient {

    ConnectionOptions getConnectionOptions();

    boolean isConnected();

    void connectAsync(IClientActionCallback actionCallback);

    void disconnectAsync(IClientActionCallback actionCallback);

    /**
     * doQueue asks the client to store the message when sending fails; the Azure client does this
     * through queueMessage.
     */
    void publishAsync(String topic, byte[] payload, MqttQOS qos, boolean retained, boolean doQueue, IClientActionCallback actionCallback);

    void queueMessage(String topic, byte[] payload, MqttQOS qos, boolean retained, IClientActionCallback summaryCallback);

    void subscribeAsync(String topic, MqttQOS qos, IClientActionCallback actionCallback);

    void unsubscribeAsync(String topic, IClientActionCallback actionCallback);

    void setClientCallback(IClientCallback callback);

    void setWill(String topic, byte[] payload, MqttQOS qos, boolean retained);
}
