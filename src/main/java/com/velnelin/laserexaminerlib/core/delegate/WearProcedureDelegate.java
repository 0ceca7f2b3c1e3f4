package com.velnelin.laserexaminerlib.core.delegate;

import com.velnelin.laserexaminerlib.core.WearPosition;
import com.velnelin.laserexaminerlib.core.WearResult;
import com.velnelin.laserexaminerlib.core.WearType;

/**
 * Used to notify the user about the state of a wear procedure.
 */
public interface WearProcedureDelegate {

  /**
   * Called when an error occurs during the procedure.
   */
  void onProcedureError(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when USB is connected to the Device.
   */
  void onUsbLinked(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when the Device is ready to receive a photo.
   */
  void onReadyToReceivePhoto(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when the photo is considered invalid.
   */
  void onPhotoInvalid(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when a network error occurs.
   */
  void onNetworkError(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when the photo download starts.
   */
  void onPhotoDownloadStarted(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when downloading a photo, giving the progress of the operation.
   */
  void onPhotoDownloadProgress(WearType type, WearPosition position, int wearIndex, int progress);

  /**
   * Called when the photo is completely downloaded.
   */
  void onPhotoDownloadCompleted(WearType type, WearPosition position, int wearIndex);

  /**
   * Called when the wear procedure has estimated the wear of a specific {@link WearType} and
   * {@link WearPosition}.
   */
  void onWearEstimated(WearType type, WearPosition position);

  /**
   * Called when a single wear result is obtained.
   */
  void onSingleWearObtained(WearResult wearResult);

  /**
   * Called when the wear procedure has been stopped.
   */
  void onStoppedProcedure();
}
