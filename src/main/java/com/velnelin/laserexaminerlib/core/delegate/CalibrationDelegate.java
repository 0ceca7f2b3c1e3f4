package com.velnelin.laserexaminerlib.core.delegate;

/**
 * The interface Calibration delegate used to notify the user about events that occur during
 * the calibration phase.
 */
@SuppressWarnings("unused")
public interface CalibrationDelegate {

  /**
   * Called when the device is locked.
   */
  void onDeviceLocked();

  /**
   * Called when an error occurs during the calibration procedure.
   */
  void onProcedureError();

  /**
   * Called when USB is detected during calibration procedure.
   */
  void onUsbLinked();

  /**
   * Needed to notify that device is ready to receive calibration photo.
   *
   * @param interference The interference value coming from the device.
   */
  void onReadyToReceivePhoto(int interference);

  /**
   * Called when calibration photo is considered invalid.
   */
  void onPhotoInvalid();

  /**
   * Called when a network error occurs.
   */
  void onNetworkError();

  /**
   * Called to notify the progress of the photo download.
   */
  void onPhotoDownloadProgress(int interference, int currentFrame);

  /**
   * Called when the calibration procedure is completed.
   */
  void onProcedureCompleted();

  /**
   * Called when the download of the laser photo starts.
   *
   * @param interference The interference value coming from the device.
   */
  void onPhotoDownloadStarted(int interference);

  /**
   * Called when the download of the laser photo is completed.
   *
   * @param interference The interference value coming from the device.
   */
  void onPhotoDownloadCompleted(int interference);
}
