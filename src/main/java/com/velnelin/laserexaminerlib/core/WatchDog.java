package com.velnelin.laserexaminerlib.core;

import android.os.Handler;

import com.velnelin.laserexaminerlib.core.delegate.WatchDogDelegate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 1 - lo uso per sapere la batteria che ottengo dal device
 * 2 - lo uso per sapere se usb è attaccata o meno
 * 3 - lo uso per sapere quanti secondi mancano allo spegnimento del device
 */
class WatchDog {
  /**
   * Plain ArrayList with no locking. It is read on the handler's thread when the posted callbacks
   * run.
   */
  private ArrayList<WatchDogDelegate> watchDogDelegates = new ArrayList<>();

  /**
   * It checks:
   * - remaining seconds before the device turns off
   * - percentage of the charge of the battery
   * - if usb is linked
   */
  void checkDevice(InputStream inputStream, OutputStream outputStream, Handler handler) {
    // The three commands run one after another on the same streams.
    AutoOffCommand autoOffCommand = new AutoOffCommand(inputStream, outputStream);
    CommandOutput<Integer> autoOffCommandOutput = autoOffCommand.getAutoOffSeconds();
    Integer remainingSeconds = autoOffCommandOutput.getValue();
    // Remaining seconds are reported on their own, even if the battery or usb query that follows
    // fails.
    if (remainingSeconds != null) {
      // Delegates are called through the handler, so they run on its thread rather than the
      // calling one.
      handler.post(() -> {
        for (WatchDogDelegate watchDogDelegate : watchDogDelegates) {
          watchDogDelegate.onRemainingSecondsBeforeTurnOff(remainingSeconds);
        }
      });
    }

    GGMeasureCommand ggMeasureCommand = new GGMeasureCommand(inputStream, outputStream);
    CommandOutput<Float> batteryCommandOutput = ggMeasureCommand.getChargePercentFromDevice();
    Float batteryPercent = batteryCommandOutput.getValue();

    UsbLinkedCommand usbLinkedCommand = new UsbLinkedCommand(inputStream, outputStream);
    CommandOutput<Boolean> usbCommandOutput = usbLinkedCommand.getUsbLinkedStatus();
    Boolean usbLinked = usbCommandOutput.getValue();

    // Battery and usb status are delivered together, so both queries must succeed. If either
    // fails, neither value is reported.
    if (batteryPercent != null && usbLinked != null) {
      handler.post(() -> {
            handler.post(() -> {
              for (WatchDogDelegate watchDogDelegate : watchDogDelegates) {
                watchDogDelegate.onBatteryChargePercent(batteryPercent, usbLinked);
              }
            });
          }
      );
    }
  }

  void addDelegate(WatchDogDelegate watchDogDelegate) {
    watchDogDelegates.add(watchDogDelegate);
  }

  void removeDelegate(WatchDogDelegate watchDogDelegate) {
    watchDogDelegates.remove(watchDogDelegate);
  }
}
