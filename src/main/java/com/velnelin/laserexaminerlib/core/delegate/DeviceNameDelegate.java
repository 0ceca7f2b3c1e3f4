package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link DeviceNameDelegate} is notified with the name of the device.
 */
public interface DeviceNameDelegate {
  /**
   * Callback that is notified with the name of the device.
   *
   * @param newName The name of the device.
   */
  void onDeviceName(String newName);
}
