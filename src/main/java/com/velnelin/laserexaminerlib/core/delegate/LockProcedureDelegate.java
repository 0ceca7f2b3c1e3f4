package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link LockProcedureDelegate} is notified when a lock procedure has ended.
 */
public interface LockProcedureDelegate {

  /**
   * Callback that is notified when the lock procedure has ended.
   *
   * @param success true if the device has been locked, otherwise false.
   */
  void onLockDevice(boolean success);

}
