package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link LockStatusDelegate} is notified with the lock status of the device.
 */
public interface LockStatusDelegate {

  /**
   * Callback that is notified with the lock status of the device.
   *
   * @param isLock the lock status of the device.
   */
  void onLockStatus(Boolean isLock);

}
