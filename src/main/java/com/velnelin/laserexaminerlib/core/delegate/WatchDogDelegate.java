/*
 * Callbacks that WatchDog posts through a Handler after it polls the device.
 */
package com.velnelin.laserexaminerlib.core.delegate;

public interface WatchDogDelegate {
  void onBatteryChargePercent(float batteryPercent, boolean isUsbLinked);

  void onRemainingSecondsBeforeTurnOff(int remainingSeconds);
}
