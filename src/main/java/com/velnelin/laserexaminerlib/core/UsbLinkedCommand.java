package com.velnelin.laserexaminerlib.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Command} implementation to check if the device is linked with a usb cable.
 */
class UsbLinkedCommand extends Command {

  private static final String TAG = UsbLinkedCommand.class.getSimpleName();

  /**
   * Usb linked status.
   */
  private boolean isUsbLinked;

  /**
   * Instantiates a new {@link Command}.
   *
   * @param inputStream  stream to read data from the device
   * @param outputStream stream to send data to the device
   */
  UsbLinkedCommand(InputStream inputStream, OutputStream outputStream) {
    super(inputStream, outputStream);
  }

  /**
   * Get the usb linked value of the device.
   *
   * @return The usb linked value.
   */
  CommandOutput<Boolean> getUsbLinkedStatus() {
    // No payload is sent. Success means readBytes accepted the reply, so isUsbLinked has just been
    // set.
    if (executeCommand(null, CommandEnum.GET_USB)) {
      return new CommandOutput<>(true, isUsbLinked);
    }
    // Failure output carries no status value. WatchDog skips its notification in that case.
    return new CommandOutput<>();
  }

  /**
   * Writes byte array.
   *
   * @param messageBytes the message bytes
   * @return true if success, false otherwise
   */
  @Override
  protected boolean writeBytes(byte[] messageBytes) {
    if (super.writeBytes(messageBytes)) {
      return true;
    }
    Log.d(TAG, "Could not send getUsbLinkedStatus request");
    return false;
  }

  /**
   * Reads the usb linked status from the device.
   *
   * @return true if the response has been read and is valid, false otherwise
   */
  @Override
  protected boolean readBytes() {
    // Receive buffer of 3000 bytes, with 1000 passed to receiveBytes as its wait.
    byte[] rxByteArray = new byte[3000];

    boolean success = false;

    try {
      // An IOException or an interruption counts as a failed read and ends with false.
      receiveBytes(rxByteArray, 1000);
      success = true;
    } catch (IOException ignored) {
    } catch (InterruptedException ignored) {
    }

    if (!success) {
      Log.d(TAG, "Could not get usb linked");
      return false;
    }

    byte[] response = getResponse(rxByteArray);
    if (response == null) {
      Log.d(TAG, "Get usb linked response format incorrect");
      return false;
    }

    // Only the first response byte is read: 0 means not linked and 1 means linked. Any other value
    // rejects the reply and leaves isUsbLinked unchanged.
    if (response[0] == 0) {
      isUsbLinked = false;
    } else if (response[0] == 1) {
      isUsbLinked = true;
    } else {
      Log.d(TAG, "Get usb linked response format incorrect");
      return false;
    }
    return true;
  }
}
