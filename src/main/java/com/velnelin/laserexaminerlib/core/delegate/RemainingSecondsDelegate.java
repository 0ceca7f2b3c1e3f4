package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link RemainingSecondsDelegate} is notified with a number of remaining seconds.
 */
public interface RemainingSecondsDelegate {

  /**
   * Callback that is notified with the remaining seconds.
   *
   * @param remainingSeconds The remaining seconds.
   */
  void remainingSecondsDelegate(Integer remainingSeconds);

}
