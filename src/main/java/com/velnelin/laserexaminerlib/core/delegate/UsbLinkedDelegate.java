package com.velnelin.laserexaminerlib.core.delegate;

/**
 * A {@link UsbLinkedDelegate} is notified with the usb linked status of the device.
 */
public interface UsbLinkedDelegate {

  /**
   * Callback that is notified with the usb linked status of the device.
   *
   * @param usbLinked A true value means that usb is linked, otherwise it is not.
   */
  void onUsbLinkedStatus(Boolean usbLinked);
}
