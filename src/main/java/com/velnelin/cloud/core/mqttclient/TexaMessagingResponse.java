package com.velnelin.cloud.core.mqttclient;

/**
 * Send result callbacks. Either the success method or the error method is called.
 */
public abstract class TexaMessagingResponse {

  /**
   * This method is called when the message got send to the other end.
   */
  public abstract void onSuccessResponse();

  /**
   * This method is called when the message couldn't be send.
   *
   * @param errorResponse the error
   */
  public abstract void onErrorResponse(Throwable errorResponse);

}
