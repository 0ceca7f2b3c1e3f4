package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link FeedbackMeasDelegate} is notified when the feedback sound of the device has been
 * enabled or disabled.
 */
public interface FeedbackMeasDelegate {

  /**
   * Callback that is notified when the new feedback sound state has been set.
   *
   * @param success If it is true feedback sound is set, otherwise it is not.
   */
  void onFeedback(boolean success);

}
