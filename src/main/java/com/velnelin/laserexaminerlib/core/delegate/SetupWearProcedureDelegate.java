package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link SetupWearProcedureDelegate} is notified about the events of the setup wear procedure.
 */
public interface SetupWearProcedureDelegate {

  /**
   * Called when setup procedure started
   */
  void onSetupStarted();

  /**
   * Called when the device is locked.
   */
  void onLockedDevice();

  /**
   * Called when USB is connected to the Device.
   */
  void onUsbLinked();

  /**
   * Called when an error occurs during the setup.
   */
  void onSetupError();

  /**
   * Called when a network error occurs.
   */
  void onNetworkError();

  /**
   * Called when setup procedure is completed
   */
  void onSetupCompleted();
}
