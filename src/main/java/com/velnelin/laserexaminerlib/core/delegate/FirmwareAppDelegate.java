package com.velnelin.laserexaminerlib.core.delegate;

import com.velnelin.laserexaminerlib.core.FirmwareVersion;

/**
 * A {@link FirmwareAppDelegate} is notified with the firmware version of the application.
 */
public interface FirmwareAppDelegate {

  /**
   * Callback that is notified with the firmware version found on the application.
   *
   * @param firmwareVersion The app firmware version.
   */
  void onFirmwareAppVersion(FirmwareVersion firmwareVersion);

}
