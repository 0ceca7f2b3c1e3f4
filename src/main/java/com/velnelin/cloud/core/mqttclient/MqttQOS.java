package com.velnelin.cloud.core.mqttclient;

/**
 * MQTT delivery levels. Queue rows store the constant name, so renaming a constant makes stored
 * rows unreadable.
 */
public enum MqttQOS {

  /**
   * This is the lowest QoS level. The message is delivered based only on a best-effort approach.
   * There is no need for the target to send an acknowledgment. The broker or client will deliver
   * the message only once, with no confirmation when or if the message is received by the target.
   */
  AtMostOnce(0),

  /**
   * This is the mid-level QoS in the MQTT hierarchy. It guarantees the delivery of a message at
   * least once. However, there is no declaration from the broker/client about whether it has
   * received confirmation of the message delivery from the target.
   */
  AtLeastOnce(1),

  /**
   * This is the highest QoS in the MQTT hierarchy. It guarantees that a message gets delivered only
   * once. It involves the use of two levels of acknowledgment between the sender and the receiver
   * to guarantee successful delivery.
   */
  ExactlyOnce(2);

  /**
   * Numeric MQTT QoS level (0, 1 or 2), as used on the wire, not the ordinal.
   */
  public final int ID;

  MqttQOS(int id) {
    ID = id;
  }
}
