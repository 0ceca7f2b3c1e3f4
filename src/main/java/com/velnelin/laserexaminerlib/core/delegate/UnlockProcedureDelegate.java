package com.velnelin.laserexaminerlib.core.delegate;

import com.velnelin.laserexaminerlib.core.UnlockProcedureResult;

/**
 * A {@link UnlockProcedureDelegate} is notified when an unlock procedure has ended.
 */
public interface UnlockProcedureDelegate {

  /**
   * Callback that is notified when the unlock procedure has ended.
   *
   * @param result a value that provides information about the unlock procedure.
   */
  void onUnlockDevice(UnlockProcedureResult result);

}
