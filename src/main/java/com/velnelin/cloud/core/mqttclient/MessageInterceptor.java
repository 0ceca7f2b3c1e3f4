package com.velnelin.cloud.core.mqttclient;

/**
 * Lets outside code rewrite each message body before the messaging handler processes it.
 */
public interface MessageInterceptor {

  /**
   * This method allows external system to manipulate the contents of a message that is about to be
   * processed by the messaging handler.
   *
   * @param message The message handled by the messaging workflow
   *
   * @return The message that needs to be processed.
   */
  byte[] updateMessage(byte[] message);
}
