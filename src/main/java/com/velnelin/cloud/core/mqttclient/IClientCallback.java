/*
 * Receives events about an IClient: a connection made or remade, a connection lost with its cause,
 * an inbound message with its delivery flags, and a finished publish.
 */
package com.velnelin.cloud.core.mqttclient;

public interface IClientCallback {

  void onConnectionCompleted(IClient client, boolean reconnect);

  void onConnectionLost(IClient client, Throwable cause);

  void onMessageArrived(IClient client, String topic, String messageId, byte[] payload, int qos, boolean retained, boolean isDuplicate);

  void onPublishCompleted(IClient client, String messageId);
}
