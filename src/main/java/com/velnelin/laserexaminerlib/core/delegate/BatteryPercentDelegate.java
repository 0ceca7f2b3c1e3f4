package com.velnelin.laserexaminerlib.core.delegate;

/**
 * The interface Battery percent delegate.
 */
public interface BatteryPercentDelegate {
  /**
   * Callback that is notified when the battery level has been retrieved.
   *
   * @param percentage The battery level percentage
   */
  void onBatteryPercent(Float percentage);
}
