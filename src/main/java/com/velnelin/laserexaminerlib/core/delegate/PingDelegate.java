package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link PingDelegate} is notified with the result of a ping to the device.
 */
public interface PingDelegate {

  /**
   * Callback that is notified with the result of a ping.
   *
   * @param success true if the device answered, otherwise false.
   */
  void onPing(boolean success);

}
