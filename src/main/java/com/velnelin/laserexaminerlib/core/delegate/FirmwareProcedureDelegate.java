package com.velnelin.laserexaminerlib.core.delegate;

/**
 * Notified about the events of a firmware upload, including progress as a percentage while
 * uploading.
 */
public interface FirmwareProcedureDelegate {

  /**
   * Called when an error occurs during the firmware procedure.
   */
  void onProcedureError();

  /**
   * Called when no USB is connected to the Device.
   */
  void onUsbNotLinked();

  /**
   * Called when Device has been locked.
   */
  void onDeviceLocked();

  /**
   * Called when the upload procedure has been completed correctly.
   */
  void onUploadCompleted();

  /**
   * Called when upload procedure has been at this percentage.
   */
  void onUploadProgress(int progress);

  /**
   * Called when upload procedure has started.
   */
  void onUploadStarted();
}
