package com.velnelin.laserexaminerlib.core;

/**
 * Outcome delivered to an UnlockProcedureDelegate when an unlock procedure ends.
 */
public enum UnlockProcedureResult {
  /**
   * The procedure has been completed in the correct way.
   */
  COMPLETED,
  /**
   * While sending data to the device over Bluetooth communication, an error occurred.
   */
  BLUETOOTH_ERROR,
  /**
   * A network error occurred.
   */
  NETWORK_ERROR,
  /**
   * The device is still locked.
   */
  LOCKED
}
