/*
 * Drives a Bluetooth-connected device: each request builds a command object on the socket's
 * streams, runs it on a single-thread executor and posts the result to the main looper for the
 * caller's delegate. Because the executor has one thread, queries, watchdog checks, setup and wear
 * procedures run one after another in submission order and do not overlap on the streams.
 * setupWearProcedure unlocks the device if needed, caches its firmware and name and uploads its
 * calibration file; getWear then captures photos through PhotoManager and sends each to
 * HttpTexaService for a wear estimate. onProcedureCompleted, on the main thread, either resets or
 * keeps currentWearProcedureIteration and lastPhoto, which decides whether restartLastIteration or
 * restartFromPhotoUpload can resume. stopWearProcedure raises isProcedureStopped, which the worker
 * polls between steps and onProcedureCompleted clears.
 */
package com.velnelin.laserexaminerlib.core;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.velnelin.laserexaminerlib.core.delegate.BatteryPercentDelegate;
import com.velnelin.laserexaminerlib.core.delegate.DeviceNameDelegate;
import com.velnelin.laserexaminerlib.core.delegate.FeedbackMeasDelegate;
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate;
import com.velnelin.laserexaminerlib.core.delegate.LockProcedureDelegate;
import com.velnelin.laserexaminerlib.core.delegate.LockStatusDelegate;
import com.velnelin.laserexaminerlib.core.delegate.PingDelegate;
import com.velnelin.laserexaminerlib.core.delegate.RemainingSecondsDelegate;
import com.velnelin.laserexaminerlib.core.delegate.SetupWearProcedureDelegate;
import com.velnelin.laserexaminerlib.core.delegate.UnlockProcedureDelegate;
import com.velnelin.laserexaminerlib.core.delegate.UsbLinkedDelegate;
import com.velnelin.laserexaminerlib.core.delegate.WatchDogDelegate;
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate;
import com.velnelin.laserexaminerlib.web.HttpTexaResponse;
import com.velnelin.laserexaminerlib.web.HttpTexaService;
import com.velnelin.laserexaminerlib.web.response.UnlockResponse;
import com.velnelin.laserexaminerlib.web.response.WearResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MirroringManager {

    private static final String TAG = MirroringManager.class.getSimpleName();

    /**
     * Leaves the socket null, so every device request reports failure until setLaserExaminerSocket
     * is called.
     */
    public MirroringManager() {}

    /**
     * Stores the socket only; the PhotoManager is still created later, on the first getWear.
     */
    public MirroringManager(BluetoothSocket laserExaminerSocket) {
        this.laserExaminerSocket = laserExaminerSocket;
    }
    /**
     * Controls whether a feedback command is sent to the device after each wear estimate, in
     * getSingleWear and restartFromPhotoUpload.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    private boolean soundEnabled = true;

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public BluetoothSocket getLaserExaminerSocket() {
        return laserExaminerSocket;
    }

    /**
     * Commands other than PhotoManager are built fresh on every call and pick up the new socket
     * automatically; only the long-lived PhotoManager has to be rebound here. If it has not been
     * created yet, nothing else is needed because getWear creates it on the current socket.
     */
    public void setLaserExaminerSocket(BluetoothSocket laserExaminerSocket) {
        Log.d(TAG, "setLaserExaminerSocket");
        this.laserExaminerSocket = laserExaminerSocket;
        if(this.photoManager != null) {
            try {
                photoManager.setStream(getInputStream(), getOutputStream());
            }
            catch (IOException e){
                Log.d(TAG, "Socket exception");
            }
        }

    }

    private BluetoothSocket laserExaminerSocket;

    /**
     * Requires a non-null laserExaminerSocket; the request methods test for null before reaching
     * here, and an IOException from the socket reaches the caller.
     */
    private InputStream getInputStream() throws IOException {
        return laserExaminerSocket.getInputStream();
    }
    private OutputStream getOutputStream() throws IOException {
        return laserExaminerSocket.getOutputStream();
    }

    /**
     * Cached device name, used as the key for the unlock code, the calibration upload and wear
     * requests; the empty string marks it as not yet read, and the private unlockDevice reads it
     * from the device in that case.
     */
    private String deviceName = "";

    public String getDeviceName() {
        return deviceName;
    }

    private HttpTexaService httpTexaService;
    /**
     * Replaced on every startWatchDog; cancelling it does not clear the reference.
     */
    protected Timer watchDogTimer = null;
    /**
     * Created eagerly so that watchdog delegates can be added before the timer is started.
     */
    private WatchDog watchDog = new WatchDog();

    /**
     * Photo kept after a network failure so restartFromPhotoUpload can resend it without a new
     * capture; it is written only inside main-thread posts and cleared by most outcomes in
     * onProcedureCompleted.
     */
    private Photo lastPhoto;
    /**
     * Created lazily by getWear and reused by later procedures; setLaserExaminerSocket rebinds it
     * to a new socket's streams.
     */
    private PhotoManager photoManager;

    /**
     * Assigned only by setupDeviceBeforePhotoProcedure; the feedback paths and
     * getFirmwareVersion() read it, so before a successful setup it is null and the private
     * sendFeedback sends nothing.
     */
    private FirmwareVersion firmwareVersion = null;

    /**
     * Every delegate callback on a success path goes through this handler, so delegates run on the
     * UI thread and see results in the order the worker posted them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single worker thread serialises all device I/O and HTTP calls; a running wear procedure
     * delays any queued ping, query or watchdog check until it has finished.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Set by the timer thread when it queues a check and cleared when the executor starts that
     * check, so at most one check waits in the queue at a time.
     */
    private boolean watchDogWaiting = false;

    /**
     * Bounds used by getWear to clamp the requested number of photos.
     */
    public final static int MIN_WEAR_ITERATIONS = 1;
    public final static int MAX_WEAR_ITERATIONS = 5;

    /**
     * Sets the service used for the web requests
     *
     * @param httpTexaService this is the service used to handle http requests
     */
    public void setHttpTexaService(HttpTexaService httpTexaService) {
        this.httpTexaService = httpTexaService;
    }

    /**
     * Parameters and progress of the last wear procedure; a no-argument instance is used as the
     * reset value, and the restart methods test isSet() before resuming.
     */
    protected WearProcedureIteration currentWearProcedureIteration = new WearProcedureIteration();

    /**
     * Moves READY to IN_PROGRESS when a procedure is queued, to STOP_IN_PROGRESS on a stop
     * request, and back to READY in onProcedureCompleted.
     */
    private volatile ProcedureStatus status = ProcedureStatus.READY;
    public ProcedureStatus getStatus() {
        return status;
    }
    protected void setStatus(ProcedureStatus status) {
        this.status = status;
    }

    /**
     * Raised by stopWearProcedure on the caller's thread, polled by the worker before and after
     * each blocking step, and lowered again in onProcedureCompleted on the main thread.
     */
    protected volatile AtomicBoolean isProcedureStopped = new AtomicBoolean(false);

    /**
     * Delegates are notified in insertion order; since ArrayList accepts duplicates, a delegate
     * added twice is called twice for each event.
     */
    protected ArrayList<WearProcedureDelegate> wearProcedureDelegates = new ArrayList<>();
    protected ArrayList<SetupWearProcedureDelegate> setupWearProcedureDelegates = new ArrayList<>();

    /**
     * Adds the specified delegate to the list of delegates
     * @param delegate the specified delegate
     */
    public void addWearProcedureDelegate(WearProcedureDelegate delegate) {
        wearProcedureDelegates.add(delegate);
    }

    /**
     * Adds the specified delegate to the list of delegates
     * @param delegate the specified delegate
     */
    public void addSetupWearProcedureDelegate(SetupWearProcedureDelegate delegate) {
        setupWearProcedureDelegates.add(delegate);
    }

    /**
     * Removes the specified delegate from the list of delegates
     * @param delegate the specified delegate
     */
    public void removeWearProcedureDelegate(WearProcedureDelegate delegate) {
        // ArrayList.remove drops only the first occurrence, so a delegate added twice must be
        // removed twice.
        wearProcedureDelegates.remove(delegate);
    }

    /**
     * Removes the specified delegate from the list of delegates
     * @param delegate the specified delegate
     */
    public void removeSetupWearProcedureDelegate(SetupWearProcedureDelegate delegate) {
        setupWearProcedureDelegates.remove(delegate);
    }

    /**
     * Starts a timer that periodically polls the device to check if it is still reachable.
     * If a check is still being processed then no new polling is queued.
     * The timer is cancelled when the device is no longer connected.
     */
    public void startWatchDog() {
        // cancel any previously running timer
        if (watchDogTimer != null)
            watchDogTimer.cancel();


        // Cancelling the previous timer above and creating a new one keeps a single watchdog
        // ticking per manager.
        watchDogTimer = new Timer();
        // Reset so the first tick of the new timer can queue a check even if an earlier one was
        // left pending.
        watchDogWaiting = false;

        // The task runs on the Timer's own thread, first with no delay and then every 30000 ms; it
        // only queues the device I/O on the executor so it cannot interleave with other commands
        // on the streams.
        watchDogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run()
            {
                //checks if laser examiner is still connected
                if(laserExaminerSocket == null || !laserExaminerSocket.isConnected()) {
                    // When the socket is gone the timer cancels itself, so startWatchDog must be
                    // called again after a new socket is set.
                    watchDogTimer.cancel();
                    return;
                }

                // Timer still active and watch dog is not currently processing a request
                if (!watchDogWaiting) {
                    watchDogWaiting = true;
                    executorService.execute(() -> {
                        if (watchDogTimer == null) {
                            return;
                        }

                        // Cleared when the check starts, not when it ends, so the next tick may
                        // queue another check while this one is still talking to the device.
                        watchDogWaiting = false;
                        Log.d(TAG, "Check device status with watchdog");
                        try 
                        {
                            if (watchDog != null) {
                                watchDog.checkDevice(getInputStream(), getOutputStream(), mainHandler);
                                Log.d(TAG, "Finished check device status with watchdog");
                            }
                            else {
                                watchDogTimer.cancel();
                            }
                        }
                        
                        catch (IOException e) {
                            Log.e(TAG, "Could not get device stream");
                        }
                    });
                }
            }
        }, 0L, 30000L);
    }

    /**
     *  Cancels the watch dog timer if it is running
     */
    public void stopWatchdog() {
        // The reference is kept, so a check already queued on the executor still runs after this
        // call.
        if (watchDogTimer != null)
            watchDogTimer.cancel();
    }

    /**
     *  Adds the specified delegate to the WatchDog list
     * @param delegate the WatchDogDelegate object
     */
    public void addWatchDogDelegate(WatchDogDelegate delegate) {
        if (watchDog != null)
            watchDog.addDelegate(delegate);
    }

    /**
     * Removes the specified delegate from the WatchDog list
     * @param delegate the WatchDogDelegate object
     */
    public void removeWatchDogDelegate(WatchDogDelegate delegate) {
        // watchDog is assigned once at construction, so this call reaches the existing WatchDog
        // instance.
        watchDog.removeDelegate(delegate);
    }

    /**
     * Pings the device with the specified pattern of bytes
     * @param pattern the pattern of bytes used in the ping command
     * @param delegate the PingDelegate relative to the ping command
     */
    public void ping(byte[] pattern, PingDelegate delegate) {
        // Early failures call the delegate synchronously on the caller's thread, while results
        // from the executor arrive later on the main thread.
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onPing(false);
            return;
        }

        try {
            // Streams are fetched on the caller's thread so that an IOException can be reported at
            // once; only the exchange with the device is deferred to the executor.
            PingCommand pingCommand = new PingCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                boolean success = pingCommand.ping(pattern);
                if (!success) {
                    Log.e(TAG, "Could not execute ping");
                }
                // success is effectively final, which lets the posted lambda capture the result
                // computed on the worker thread.
                mainHandler.post(() -> delegate.onPing(success));
            });
        }
        catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onPing(false);
        }
    }

    /**
     * Pings the device with a fixed pattern of 4 bytes
     * @param delegate PingDelegate object
     */
    public void ping(PingDelegate delegate) {
        // Convenience overload that sends a fixed 4-byte pattern.
        this.ping(new byte[] {0x10, 0x20, 0x30, 0x40}, delegate);
    }

    /**
     * Gets the device firmware version
     * @param delegate FirmwareAppDelegate object
     */
    public void getFirmwareVersion(FirmwareAppDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onFirmwareAppVersion(null);
            return;
        }

        try {
            FirmwareCommand command = new FirmwareCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // This local shadows the field, so the version read here is only passed to the
                // delegate and is not cached for getFirmwareVersion() or the feedback paths.
                FirmwareVersion firmwareVersion = command.getFirmwareApp().getValue();
                if (firmwareVersion == null) {
                    Log.d(TAG,"Could not get device firmware version");
                }
                mainHandler.post(() -> delegate.onFirmwareAppVersion(firmwareVersion));
            });
        } catch (IOException e) {
            Log.e(TAG,"Could not get device stream");
            delegate.onFirmwareAppVersion(null);
        }
    }

    /**
     * returns the current firmware version
     * @return FirmwareVersion object
     */
    public FirmwareVersion getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     *  Retrieves from the device its name
     * @param delegate DeviceNameDelegate
     */
    public void getDeviceName(DeviceNameDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onDeviceName(null);
            return;
        }

        try {
            NameCommand nameCommand = new NameCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                String deviceNameString = nameCommand.getDeviceNameFromDevice().getValue();
                if (deviceNameString != null) {
                    // A successful read updates the cached name used later for unlock and wear
                    // requests; a failed read leaves the previous value in place.
                    deviceName = deviceNameString;
                }
                else {
                    Log.d(TAG,"Could not get device name");
                }
                mainHandler.post(() -> delegate.onDeviceName(deviceNameString));
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onDeviceName(null);
        }
    }

    /**
     * Unlike the other queries, streams are opened inside the executor task, so even a stream
     * failure reaches the delegate through the main handler. Feedback is sent only when the
     * firmware compares at or above FeedbackMeas.minFirmwareVersion; older or unknown firmware
     * yields false.
     */
    public void sendFeedback(boolean success, FeedbackMeasDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onFeedback(false);
            return;
        }

        executorService.execute(() -> {
            try {
                // Uses the cached version when setup has run; otherwise it asks the device, and
                // that answer is used only for this call.
                FirmwareVersion version = firmwareVersion;

                if (version == null) {
                    FirmwareCommand firmwareCommand = new FirmwareCommand(getInputStream(), getOutputStream());
                    version = firmwareCommand.getFirmwareApp().getValue();
                }

                if (version != null && version.compareTo(FeedbackMeas.minFirmwareVersion) >= 0) {
                    FeedbackMeas cmd = new FeedbackMeas(getInputStream(), getOutputStream());
                    boolean sent = cmd.sendFeedback(success);
                    mainHandler.post(() -> delegate.onFeedback(sent));
                } else if (version == null) {
                    Log.e(TAG, "Could not retrieve LaserExaminer firmware to check if feedback command is available");
                    mainHandler.post(() -> delegate.onFeedback(false));
                } else {
                    Log.d(TAG, "Current LaserExaminer firmware (" + version.toString() + ") does not support feedback command (available with " + FeedbackMeas.minFirmwareVersion.toString() + ")");
                    mainHandler.post(() -> delegate.onFeedback(false));
                }
            } catch (IOException e) {
                e.printStackTrace();
                mainHandler.post(() -> delegate.onFeedback(false));
            }
        });
    }

    /**
     * Checks if the device is usb linked
     * @param delegate UsbLinkedDelegate object
     */
    public void checkUsbLinked(UsbLinkedDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onUsbLinkedStatus(null);
            return;
        }

        try {
            UsbLinkedCommand usbLinkedCommand = new UsbLinkedCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // A null value means the device did not answer correctly and is forwarded to the
                // delegate as is.
                Boolean usbLinked = usbLinkedCommand.getUsbLinkedStatus().getValue();
                if (usbLinked == null) {
                    Log.d(TAG,"Could not get usb linked status");
                }
                mainHandler.post(() -> delegate.onUsbLinkedStatus(usbLinked));
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onUsbLinkedStatus(null);
        }
    }

    /**
     * It's used to retrieve the device lock status
     * @param delegate LockStatusDelegate object
     */
    public void getLockStatus(LockStatusDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onLockStatus(null);
            return;
        }

        try {
            LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // The raw getUnlockStatus() value is passed straight to the delegate.
                Boolean locked = (Boolean) lockCommand.getUnlockStatus().getValue();
                if (locked == null) {
                    Log.d(TAG,"Could not get lock status");
                }
                mainHandler.post(() -> delegate.onLockStatus(locked));
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onLockStatus(null);
        }
    }

    /**
     * Lock the device
     * @param delegate LockProcedureDelegate object
     */
    public void lockDevice(LockProcedureDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onLockDevice(false);
            return;
        }

        try {
            LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                boolean isSuccess = lockCommand.lockDevice();
                if (!isSuccess) {
                    Log.d(TAG,"Could not lock device");
                }
                mainHandler.post(() -> {
                    delegate.onLockDevice(isSuccess);
                });
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onLockDevice(false);
        }
    }

    /**
     * Unlock the device, with a specified code
     * @param code the code to unlock the device
     * @param resetAutoOff indicates if it is necessary to reset the automatic device shutdown
     * @param delegate UnlockProcedureDelegate object
     */
    public void unlockDevice(String code, boolean resetAutoOff, UnlockProcedureDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onUnlockDevice(UnlockProcedureResult.BLUETOOTH_ERROR);
            return;
        }

        try {
            LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // Unlocking takes two exchanges: the code is sent, and on acceptance the status is
                // read back to confirm. Outcomes: no answer gives BLUETOOTH_ERROR, rejection gives
                // LOCKED, acceptance followed by status true gives COMPLETED, status false gives
                // LOCKED and a missing status gives BLUETOOTH_ERROR.
                Boolean unlocked = (Boolean) lockCommand.unLockDevice(code, resetAutoOff).getValue();
                UnlockProcedureResult result;
                if (unlocked != null) {
                    if (unlocked) {
                        unlocked = (Boolean) lockCommand.getUnlockStatus().getValue();
                        if (unlocked == null) {
                            Log.e(TAG, "Could not verify lock status after unlock operation");
                            result = UnlockProcedureResult.BLUETOOTH_ERROR;
                        } else if (unlocked) {
                            result = UnlockProcedureResult.COMPLETED;
                        } else {
                            result = UnlockProcedureResult.LOCKED;
                        }
                    } else {
                        result = UnlockProcedureResult.LOCKED;
                    }
                } else {
                    Log.e(TAG, "Could not execute unlock procedure correctly");
                    result = UnlockProcedureResult.BLUETOOTH_ERROR;
                }
                mainHandler.post(() -> {
                    delegate.onUnlockDevice(result);
                });
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onUnlockDevice(UnlockProcedureResult.BLUETOOTH_ERROR);
        }
    }

    /**
     *  This is the main function used to unlock the device
     *
     * @param httpTexaService the service used to get the device code from web
     * @param resetAutoOff indicates if it is necessary to reset the automatic device shutdown
     * @param delegate UnlockProcedureDelegate object
     */
    public void unlockDevice(HttpTexaService httpTexaService, boolean resetAutoOff, UnlockProcedureDelegate delegate) {
        // Keeps the service in the field as well, so a later getWear finds it set.
        this.httpTexaService = httpTexaService;

        // The whole flow makes blocking network and device calls, so it runs on the worker and
        // only the result is posted back.
        executorService.execute(() -> {
            UnlockProcedureResult result = unlockDevice(httpTexaService, resetAutoOff);

            mainHandler.post(() -> {
               delegate.onUnlockDevice(result);
            });
        });
    }

    /**
     * This is used to get an unlock device result
     * @param httpTexaService the service used to get the device code from web
     * @param resetAutoOff indicates if it is necessary to reset the automatic device shutdown
     * @return returns a UnlockProcedureResult that indicates several condition relative to the unlock procedure
     */
    private UnlockProcedureResult unlockDevice(HttpTexaService httpTexaService, boolean resetAutoOff) {
        // Blocking version run on the worker thread, called by the public async overload and by
        // setupDeviceBeforePhotoProcedure. Order: make sure the device name is known, ask the web
        // service for the code keyed by that name, send the code to the device, then read the
        // status back to confirm.
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            return UnlockProcedureResult.BLUETOOTH_ERROR;
        }

        // Starts as LOCKED, the result when the server answers but has no code for the device.
        UnlockProcedureResult result = UnlockProcedureResult.LOCKED;
        try {
            // The name must come from the device before the server can be asked, since the code is
            // looked up by name.
            if (deviceName == null || deviceName.isEmpty()) {
                NameCommand nameCommand = new NameCommand(getInputStream(), getOutputStream());
                String name = (String) nameCommand.getDeviceNameFromDevice().getValue();
                if (name == null) {
                    Log.d(TAG,"Could not retrieve the name from the device");
                    return UnlockProcedureResult.BLUETOOTH_ERROR;
                }
                deviceName = name;
            }

            HttpTexaResponse<UnlockResponse> unlockResponse = httpTexaService.getUnlockCode(deviceName);

            // An unsuccessful web response maps to NETWORK_ERROR, keeping server problems apart
            // from BLUETOOTH_ERROR device problems for the caller.
            if (unlockResponse.isSuccessful()) {
                String unlockCode = Objects.requireNonNull(unlockResponse.getData()).getCode();
                // A successful response without a code leaves the device locked instead of
                // reporting an error.
                if (unlockCode != null) {
                    LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
                    Boolean unlocked = (Boolean) lockCommand.unLockDevice(unlockCode, resetAutoOff).getValue();
                    if (unlocked != null) {
                        if (unlocked) {
                            unlocked = (Boolean) lockCommand.getUnlockStatus().getValue();
                            if (unlocked == null) {
                                Log.e(TAG, "Could not verify lock status after unlock operation");
                                result = UnlockProcedureResult.BLUETOOTH_ERROR;
                            } else if (unlocked) {
                                result = UnlockProcedureResult.COMPLETED;
                            } else {
                                result = UnlockProcedureResult.LOCKED;
                            }
                        } else {
                            result = UnlockProcedureResult.LOCKED;
                        }
                    } else {
                        Log.e(TAG, "Could not execute unlock procedure correctly");
                        result = UnlockProcedureResult.BLUETOOTH_ERROR;
                    }
                }
                else {
                    Log.e(TAG, "Unlock code is not available for device " + deviceName);
                    result = UnlockProcedureResult.LOCKED;
                }
            }
            else {
                Log.e(TAG, "Could not retrieve unlock code from Texa server");
                result = UnlockProcedureResult.NETWORK_ERROR;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            result = UnlockProcedureResult.BLUETOOTH_ERROR;
        }

        return result;
    }

    /**
     *  It retrieves the seconds left before the device automatically turns itself off.
     * <br> If the request cannot be done it returns a null Integer.
     * @param delegate RemainingSecondsDelegate object
     */
    public void getRemainingSeconds(RemainingSecondsDelegate delegate) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.remainingSecondsDelegate(null);
            return;
        }

        try {
            AutoOffCommand autoOffCommand = new AutoOffCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // null means the device did not answer correctly and is forwarded to the delegate
                // as is.
                Integer remainingSeconds = autoOffCommand.getAutoOffSeconds().getValue();
                if (remainingSeconds == null) {
                    Log.e(TAG, "Could not get remaining seconds before device auto off");
                }
                mainHandler.post(() -> {
                    delegate.remainingSecondsDelegate(remainingSeconds);
                });
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.remainingSecondsDelegate(null);
        }
    }

    /**
     *  It retrieves the current value of device battery level.
     *
     * @param delegate the BatteryPercentDelegate object
     *
     */
    public void getBatteryPercent(BatteryPercentDelegate delegate){
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onBatteryPercent(null);
            return;
        }

        try {
            GGMeasureCommand ggMeasureCommand = new GGMeasureCommand(getInputStream(), getOutputStream());
            executorService.execute(() -> {
                // A null charge percentage is passed to the delegate as the failure signal.
                Float percent = ggMeasureCommand.getChargePercentFromDevice().getValue();
                if (percent == null) {
                    Log.e(TAG, "Could not get device charge percent");
                }
                mainHandler.post(() -> {
                    delegate.onBatteryPercent(percent);
                });
            });
        } catch (IOException e) {
            Log.e(TAG, "Could not get device stream");
            delegate.onBatteryPercent(null);
        }
    }

    /**
     * Executes the setup procedure
     * @param httpTexaService the service used to get the device code from web
     */
    public void setupWearProcedure(HttpTexaService httpTexaService) {
        // A missing socket is reported through onSetupError synchronously on the caller's thread.
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            for (SetupWearProcedureDelegate delegate: setupWearProcedureDelegates) {
                delegate.onSetupError();
            }
            return;
        }

        // Only a warning: the setup still runs, but no one will hear its result.
        if (setupWearProcedureDelegates.isEmpty()) {
            Log.w(TAG, "There is no delegate for the wear procedure setup");
        }

        // Stored in the field because setupDeviceBeforePhotoProcedure and the private unlockDevice
        // read the field instead of a parameter.
        this.httpTexaService = httpTexaService;

        executorService.execute(() -> {
            // onSetupStarted is posted before the blocking work begins, and both posts go to the
            // same looper, so delegates always see started before the outcome.
            mainHandler.post(() -> {
                for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                    setupDelegate.onSetupStarted();
                }
            });

            CheckDeviceResult checkDeviceResult = setupDeviceBeforePhotoProcedure();
            // Each CheckDeviceResult value maps to exactly one setup delegate callback, posted to
            // the main thread.
            switch (checkDeviceResult) {
                case OK:
                    mainHandler.post(() -> {
                        for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                            setupDelegate.onSetupCompleted();
                        }
                    });
                    break;
                case LOCKED:
                    Log.d(TAG, "Could not unlock the device during setup wear procedure");
                    mainHandler.post(() -> {
                        for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                            setupDelegate.onLockedDevice();
                        }
                    });
                    break;
                case ERROR:
                    Log.d(TAG,"There was a error during setup wear procedure.");
                    mainHandler.post(() -> {
                        for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                            setupDelegate.onSetupError();
                        }
                    });
                    break;
                case NETWORK_ERROR:
                    Log.d(TAG, "Network error during setup wear procedure");
                    mainHandler.post(() -> {
                        for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                            setupDelegate.onNetworkError();
                        }
                    });
                    break;
                case USB_LINKED:
                    Log.d(TAG,"The photo procedure could not start because the device is usb linked");
                    mainHandler.post(() -> {
                        for (SetupWearProcedureDelegate setupDelegate: setupWearProcedureDelegates) {
                            setupDelegate.onUsbLinked();
                        }
                    });
                    break;
            }
        });
    }

    /**
     * Outcome of the setup sequence, translated by setupWearProcedure into delegate callbacks.
     */
    private enum CheckDeviceResult {
        OK,
        ERROR,
        NETWORK_ERROR,
        LOCKED,
        USB_LINKED
    }

    /**
     * Runs on the worker thread in a fixed order: read the lock status and unlock if needed, read
     * and cache the firmware version, download the calibration file, read the name, check the USB
     * link on older firmware, then upload the calibration file. Any step with no answer from the
     * device ends the sequence with ERROR.
     */
    private CheckDeviceResult setupDeviceBeforePhotoProcedure() {
        String calibrationFile;
        try {
            LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
            Boolean unlocked = (Boolean) lockCommand.getUnlockStatus().getValue();
            if (unlocked != null) {
                if (!unlocked) {
                    // Unlocks through the web service stored in the field, with resetAutoOff set
                    // to true.
                    UnlockProcedureResult unlockResult = unlockDevice(httpTexaService, true);
                    switch (unlockResult) {
                        case COMPLETED:
                            break;
                        case BLUETOOTH_ERROR:
                            return CheckDeviceResult.ERROR;
                        case NETWORK_ERROR:
                            return CheckDeviceResult.NETWORK_ERROR;
                        case LOCKED:
                            return CheckDeviceResult.LOCKED;
                    }
                }

                FirmwareCommand firmwareCommand = new FirmwareCommand(getInputStream(), getOutputStream());
                FirmwareVersion firmwareVersion = firmwareCommand.getFirmwareApp().getValue();
                if (firmwareVersion == null) {
                    return CheckDeviceResult.ERROR;
                }
                // The only place the firmware field is set, which enables feedback commands for
                // later wear procedures.
                this.firmwareVersion = firmwareVersion;

                calibrationFile = downloadCalibrationFile();
                if (calibrationFile == null) {
                    return CheckDeviceResult.ERROR;
                }

                NameCommand nameCommand = new NameCommand(getInputStream(), getOutputStream());
                String name = nameCommand.getDeviceNameFromDevice().getValue();
                if (name == null) {
                    return CheckDeviceResult.ERROR;
                }
                // The freshly read name replaces the cache and is also the name used for the
                // calibration upload below.
                deviceName = name;

                // The USB link is checked only when the firmware compares below version 1.1042;
                // newer firmware skips this check, and requireNonNull fails fast if that version
                // string cannot be parsed.
                if (firmwareVersion.compareTo(Objects.requireNonNull(FirmwareVersion.fromString("1.1042"))) < 0) {
                    // check usb linked
                    UsbLinkedCommand usbLinkedCommand = new UsbLinkedCommand(getInputStream(), getOutputStream());
                    Boolean isUsbLinked = usbLinkedCommand.getUsbLinkedStatus().getValue();
                    if (isUsbLinked == null) {
                        return CheckDeviceResult.ERROR;
                    } else {
                        if (isUsbLinked) {
                            return CheckDeviceResult.USB_LINKED;
                        }
                    }
                }
                // The calibration file is uploaded under the name just read; a false result from
                // the service is reported as NETWORK_ERROR.
                if (httpTexaService.sendCalibrationFile(calibrationFile, name)) {
                    return CheckDeviceResult.OK;
                } else {
                    return CheckDeviceResult.NETWORK_ERROR;
                }
            } else {
                return CheckDeviceResult.ERROR;
            }

        } catch (IOException e) {
            return CheckDeviceResult.ERROR;
        }
    }

    /**
     * Returns null both when the device gives no file and when the streams cannot be opened; the
     * caller treats either case as ERROR.
     */
    private String downloadCalibrationFile() {
        String file = null;
        try {
            TabCommand tabCommand = new TabCommand(getInputStream(), getOutputStream());
            file = tabCommand.getCalibrationFileString().getValue();
            if (file == null) {
                Log.d(TAG,"Could not download calibration file");
            }
        } catch (IOException e) {
            Log.e(TAG,"Error during background thread operation");
        }
        return file;
    }

    /**
     * Executes the measure procedure
     * @param wearType the wear type of the measure
     * @param wearSection the wear section of the measure
     * @param iterations the number of iteration the procedure have to do
     * @return this method indicates if the procedure was successfully queued
     */
    public boolean getWear(WearType wearType, WearPosition wearSection, int iterations) {
        // Missing delegates only produce a warning, while missing prerequisites below call
        // onProcedureError with index 0 synchronously and return false without queuing anything.
        if (wearProcedureDelegates.isEmpty()) {
            Log.w(TAG, "There is no delegate for the wear procedure.");
        }
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                delegate.onProcedureError(wearType, wearSection, 0);
            }
            return false;
        }

        if (httpTexaService == null) {
            Log.e(TAG, "The Texa service must be set before you can proceed");
            for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                delegate.onProcedureError(wearType, wearSection, 0);
            }
            return false;
        }
        // sanity check
        if (iterations < MIN_WEAR_ITERATIONS) {
            Log.v(TAG, "The number of photos requires is less than " + MIN_WEAR_ITERATIONS + ". So it's set to " + MIN_WEAR_ITERATIONS);
            iterations = MIN_WEAR_ITERATIONS;
        }
        else if (iterations > MAX_WEAR_ITERATIONS) {
            Log.v(TAG, "The number of photos requires is higher than " + MAX_WEAR_ITERATIONS + ". So it's set to "+ MAX_WEAR_ITERATIONS);
            iterations = MAX_WEAR_ITERATIONS;
        }

        // the photo manager is created lazily on first use
        if (photoManager == null)
        {
            try {
                photoManager = new PhotoManager(getInputStream(), getOutputStream());
            } catch (IOException e) {
                Log.d(TAG, "Socket exception");
                for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                    delegate.onProcedureError(wearType, wearSection, 0);
                }
                return false;
            }
        }

        // Published as the current iteration before the worker starts, so stop and restart
        // requests see it; the worker keeps its own reference, which stopWearProcedure's reset
        // does not affect.
        final WearProcedureIteration iteration = new WearProcedureIteration(iterations, wearType, wearSection);
        currentWearProcedureIteration = iteration;
        final int limit = iterations;
        // Set before the task is queued, so stopWearProcedure works even while the task is still
        // waiting for the executor.
        setStatus(ProcedureStatus.IN_PROGRESS);
        executorService.execute(() -> {
            ProcedureOutput outcome = ProcedureOutput.OK;
            // The loop stops at the first non-OK photo, and the iteration advances only after an
            // OK one, so its currentIteration points at the photo to redo; restartLastIteration
            // resumes from there.
            for ( int i = 0; i < limit; i++ ) {
                outcome = getSingleWear(wearType, wearSection, i);
                if (outcome != ProcedureOutput.OK) {
                    break;
                }
                iteration.incrementIteration();
            }
            // Called from the worker thread; the method itself moves all state changes and
            // callbacks onto the main thread.
            onProcedureCompleted(outcome, wearType, wearSection, iteration);
            Log.d(TAG, "Finished wear procedure.");
        });

        return true;
    }

    /**
     * Runs its body on the main thread. A pending stop request overrides whatever outcome the
     * worker reported; every path returns the status to READY and lowers the stop flag. Error
     * outcomes keep the iteration so it can be restarted, while success and stop reset it.
     */
    protected void onProcedureCompleted(ProcedureOutput outcome, WearType wearType, WearPosition wearSection, WearProcedureIteration iteration) {
        mainHandler.post(() -> {
            // There was a procedure stop request
            if (isProcedureStopped.get()) {
                // After a stop nothing can be resumed, so both the stored photo and the iteration
                // are discarded.
                lastPhoto = null;
                currentWearProcedureIteration = new WearProcedureIteration();
                setStatus(ProcedureStatus.READY);
                isProcedureStopped.set(false);
                Log.v(TAG, "onProcedureCompleted -> STOPPED.");
                for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                    delegate.onStoppedProcedure();
                }
            } else {
                setStatus(ProcedureStatus.READY);
                isProcedureStopped.set(false);
                switch (outcome) {
                    case OK: {
                        // A finished procedure leaves nothing to restart.
                        lastPhoto = null;
                        currentWearProcedureIteration = new WearProcedureIteration();
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onWearEstimated(wearType, wearSection);
                        }
                    }
                    break;
                    case USB_LINKED: {
                        // The photo is dropped, so only restartLastIteration can resume after a
                        // USB link, not restartFromPhotoUpload.
                        lastPhoto = null;
                        currentWearProcedureIteration = iteration;
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onUsbLinked(wearType, wearSection, iteration.currentIteration);
                        }
                    }
                    // falls through: a usb linked device is also reported as a procedure error
                    case BLUETOOTH_ERROR: {
                        lastPhoto = null;
                        currentWearProcedureIteration = iteration;
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onProcedureError(wearType, wearSection, iteration.currentIteration);
                        }
                    }
                    break;
                    case PHOTO_INVALID: {
                        lastPhoto = null;
                        currentWearProcedureIteration = iteration;
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onPhotoInvalid(wearType, wearSection, iteration.currentIteration);
                        }
                    }
                    break;
                    // lastPhoto is left untouched here: getWearFromPhoto posted its assignment to
                    // the same looper before this post was queued, so the photo is already stored
                    // and restartFromPhotoUpload can resend it.
                    case NETWORK_ERROR: {
                        currentWearProcedureIteration = iteration;
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onNetworkError(wearType, wearSection, iteration.currentIteration);
                        }
                    }
                    break;
                    // Reached when the worker reported a stop but the flag was already lowered by
                    // the time this post ran.
                    case PROCEDURE_STOPPED:
                        Log.v(TAG, "onProcedureCompleted -> STOPPED.");
                        lastPhoto = null;
                        currentWearProcedureIteration = new WearProcedureIteration();
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onStoppedProcedure();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Checks whether the last wear procedure can be restarted or not
     *
     * @return true if the procedure can be restarted
     */
    public boolean canRestartLastIteration() {
        // Same conditions that restartLastIteration checks before queuing, so a caller can enable
        // a retry action without side effects.
        return currentWearProcedureIteration.isSet() && getStatus() == ProcedureStatus.READY && laserExaminerSocket != null && !isProcedureStopped.get();
    }

    /**
     * Restarts the last executed wear procedure, if possible, with every parameter equal to the previous one. This can happen only if there is not a currently running procedure.
     *
     * @return true if the procedure can be restarted
     */
    public boolean restartLastIteration() {
        if (!currentWearProcedureIteration.isSet()) {
            Log.e(TAG, "There was not a previous procedure to restart");
            return false;
        }

        // A stop request lowers the flag only in onProcedureCompleted, so until then a restart is
        // refused even if the status is READY.
        if ((getStatus() != ProcedureStatus.READY) || isProcedureStopped.get()) {
            Log.e(TAG, "The previous procedure is not stopped yet");
            return false;
        }

        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                delegate.onProcedureError(currentWearProcedureIteration.wearType, currentWearProcedureIteration.wearPosition, 0);
            }
            return false;
        }

        // Reusing the same iteration object makes the resumed loop continue its count instead of
        // starting a new procedure.
        final WearProcedureIteration iteration = currentWearProcedureIteration;
        final WearType wearType = currentWearProcedureIteration.wearType;
        final WearPosition wearSection = currentWearProcedureIteration.wearPosition;
        // if the instance variable is set instead, then the value could have changed while this lambda is running
        final int limit = currentWearProcedureIteration.iterations;
        setStatus(ProcedureStatus.IN_PROGRESS);

        executorService.execute(() -> {
            ProcedureOutput outcome = ProcedureOutput.OK;
            // we restart the previous wear procedure
            for (int i = iteration.currentIteration; i < limit; i++) {
               outcome = getSingleWear(wearType, wearSection, i);
               if (outcome != ProcedureOutput.OK) {
                   break;
               }
               iteration.incrementIteration();
            }
            onProcedureCompleted(outcome, wearType, wearSection, iteration);
            Log.d(TAG,"Finished wear procedure.");
        });

        return true;
    }

    /**
     * Checks whether the last wear procedure can be restarted by asking only for a new estimation of its last captured photo.
     * This can happen only if there is not a currently running procedure.
     *
     * @return true if the procedure can be restarted
     */
    public boolean canRestartFromPhotoUpload() {
        // Same checks as restartFromPhotoUpload, including the stored photo, which only a network
        // failure leaves behind.
        return currentWearProcedureIteration.isSet() && lastPhoto != null && getStatus() == ProcedureStatus.READY && !isProcedureStopped.get() && laserExaminerSocket != null;
    }

    /**
     * Resumes after a network failure by resending the stored photo instead of capturing it again;
     * returns false without side effects when any precondition fails.
     */
    public boolean restartFromPhotoUpload() {
        if (!currentWearProcedureIteration.isSet()) {
            Log.e(TAG, "There was not a previous procedure to restart");
            return false;
        }

        if (lastPhoto == null) {
            Log.d(TAG, "There is no photo saved from the previous procedure");
            return false;
        }

        if ((getStatus() != ProcedureStatus.READY) || isProcedureStopped.get()) {
            Log.e(TAG, "The previous procedure is not stopped yet");
            return false;
        }

        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            for (WearProcedureDelegate delegate: wearProcedureDelegates) {
                delegate.onProcedureError(currentWearProcedureIteration.wearType, currentWearProcedureIteration.wearPosition, 0);
            }
            return false;
        }

        final WearProcedureIteration iteration = currentWearProcedureIteration;
        final WearType wearType = currentWearProcedureIteration.wearType;
        final WearPosition wearSection = currentWearProcedureIteration.wearPosition;
        final int startIteration = currentWearProcedureIteration.currentIteration;
        final int limit = currentWearProcedureIteration.iterations;
        // Copied now because lastPhoto is main-thread state that a later onProcedureCompleted may
        // clear while the task waits.
        final Photo photo = lastPhoto;

        setStatus(ProcedureStatus.IN_PROGRESS);

        // Resends the stored photo for the index that failed and, only if that succeeds and no
        // stop was requested, captures the remaining photos from startIteration + 1. Example: with 3 iterations and a network failure at index 1,
        // photo 1 is uploaded again and only index 2 is captured.
        executorService.execute(() -> {
            // deviceName is read when the task runs, so a name updated in between is the one sent
            // with the photo.
            ProcedureOutput outcome = getWearFromPhoto(photo, deviceName, wearType, wearSection, startIteration);

            // A stopped upload sends no feedback; any other outcome tells the device whether the
            // estimate succeeded.
            if (soundEnabled && outcome != ProcedureOutput.PROCEDURE_STOPPED)
                sendFeedback(outcome == ProcedureOutput.OK);

            if (outcome == ProcedureOutput.OK && !isProcedureStopped.get()) {
                iteration.incrementIteration();

                for (int i = startIteration + 1; i < limit; i++) {
                    outcome = getSingleWear(wearType, wearSection, i);
                    if (outcome != ProcedureOutput.OK) {
                        break;
                    }
                    iteration.incrementIteration();
                }
            }
            onProcedureCompleted(outcome, wearType, wearSection, iteration);
            Log.d(TAG,"Finished wear procedure.");
        });

        return true;
    }

    /**
     * One capture-and-estimate step, run on the worker thread. The stop flag is checked before the
     * capture, after it and after the estimate, so a stop request is honoured at the next boundary
     * even if the blocking call it interrupted returned a normal result.
     */
    private ProcedureOutput getSingleWear(WearType wearType, WearPosition wearSection, int index) {

        if (isProcedureStopped.get())
        {
            return ProcedureOutput.PROCEDURE_STOPPED;
        }

        Pair<Photo, ProcedureOutput> captured = executePhotoProcedure(wearType, wearSection, index);
        Photo photo = captured.first;
        ProcedureOutput outcome = captured.second;

        if (isProcedureStopped.get())
        {
            return ProcedureOutput.PROCEDURE_STOPPED;
        }

        // A missing photo or a failed capture returns the capture outcome, such as USB_LINKED or
        // BLUETOOTH_ERROR, without calling the web service.
        if (photo != null && outcome == ProcedureOutput.OK) {
            outcome = getWearFromPhoto(photo, deviceName, wearType, wearSection, index);

            // Calls the private synchronous overload on this same worker thread, so the feedback
            // reaches the device before the next capture starts.
            if (soundEnabled && outcome != ProcedureOutput.PROCEDURE_STOPPED)
                sendFeedback(outcome == ProcedureOutput.OK);

            return isProcedureStopped.get()  ? ProcedureOutput.PROCEDURE_STOPPED : outcome;
        }

       return outcome;
    }

    /**
     * Blocking variant used inside wear procedures; it relies only on the cached firmware, so with
     * no successful setup nothing is sent, and any failure is only logged.
     */
    private void sendFeedback(boolean success) {
        FirmwareVersion version = firmwareVersion;
        if (version != null && version.compareTo(FeedbackMeas.minFirmwareVersion) >= 0) {
            try {
                FeedbackMeas command = new FeedbackMeas(getInputStream(), getOutputStream());
                boolean ok = command.sendFeedback(success);
                if (!ok) {
                    Log.e(TAG, "Unable to send feedback about wear result");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks on PhotoManager while its callbacks report progress; each event is forwarded to the
     * delegates on the main thread unless a stop has been requested.
     */
    private Pair<Photo, ProcedureOutput> executePhotoProcedure(WearType wearType, WearPosition wearSection, int index) {
        // we need to use an array so that we can then set the value inside the callback
        final ProcedureOutput[] outcome = {ProcedureOutput.OK};
        Photo photo = photoManager.getPhotoFromDevice(wearType, new PhotoDelegate() {

            @Override
            public void onUsbLinked() {
                if (!isProcedureStopped.get()) {
                    outcome[0] = ProcedureOutput.USB_LINKED;
                }
            }
            @Override
            public void onPhotoSet() {
                if (!isProcedureStopped.get()) {
                    mainHandler.post(() -> {
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onReadyToReceivePhoto(wearType, wearSection, index);
                        }
                    });
                }
            }

            @Override
            public void onPhotoDownloadStarted() {
                if (!isProcedureStopped.get()) {
                    mainHandler.post(() -> {
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onPhotoDownloadStarted(wearType, wearSection, index);
                        }
                    });
                }
            }

            @Override
            public void onPhotoDownloadedCompleted() {
                if (!isProcedureStopped.get()) {
                    mainHandler.post(() -> {
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onPhotoDownloadCompleted(wearType, wearSection, index);
                        }
                    });
                }
            }

            @Override
            public void onPhotoDownloadProgressUpdate(int currentByte, int photoLength) {
                // Percentage of bytes received, truncated: 512 of 2048 gives 25, and 999 of 1000
                // gives 99. With photoLength 0 the double division yields NaN or Infinity, which
                // the int cast turns into 0 or Integer.MAX_VALUE.
                double progress = (currentByte * 100.0 / photoLength);
                int percentageProgress = (int) progress;
                if (!isProcedureStopped.get()) {
                    mainHandler.post(() -> {
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onPhotoDownloadProgress(wearType, wearSection, index, percentageProgress);
                        }
                    });
                }
            }
        });

        // Precedence of the final outcome: a stop request wins; otherwise a null photo with no
        // reason set by a callback becomes BLUETOOTH_ERROR; otherwise the callback's outcome
        // stands, so a null photo after onUsbLinked stays USB_LINKED.
        outcome[0] = isProcedureStopped.get() ?  ProcedureOutput.PROCEDURE_STOPPED : photo == null && outcome[0] == ProcedureOutput.OK ? ProcedureOutput.BLUETOOTH_ERROR : outcome[0];

        return new Pair<>(photo, outcome[0]);
    }

    /**
     * Blocking web call on the worker thread. A null photo gives PHOTO_INVALID; an unsuccessful
     * response or one without data gives NETWORK_ERROR and stores the photo for
     * restartFromPhotoUpload; a response carrying an error or no usable WearResult gives
     * PHOTO_INVALID.
     */
    private ProcedureOutput getWearFromPhoto(Photo photo, String deviceName, WearType wearType, WearPosition wearSection, int index) {
        if (photo == null) {
            Log.e(TAG, "Could not retrieve wear estimation because photo is null");
            return ProcedureOutput.PHOTO_INVALID;
        }
        // calls the cloud service to get the wear measure
        HttpTexaResponse<WearResponse> wearResponse = httpTexaService.getMeasure(photo.getPhotoBytes(), deviceName, wearType == WearType.DISC);

        if (wearResponse.isSuccessful()) {
            // A stop is checked only after a successful response; a failed request returns
            // NETWORK_ERROR, and getSingleWear then turns it into PROCEDURE_STOPPED if the flag is
            // set.
            if (isProcedureStopped.get()) {
                return ProcedureOutput.PROCEDURE_STOPPED;
            }

            WearResponse response_data = wearResponse.getData();
            boolean success;
            if (response_data != null) {
                // Success needs both an empty error field and a WearResult that can be built from
                // the response.
                success = response_data.getError() == null;

                WearResult wearResult = WearResult.fromWearResponse(response_data, wearType, wearSection, index);
                success = wearResult != null ? success : false;

                if (success) {
                    // Each estimate reaches the delegates as soon as it is ready, before the next
                    // photo is captured.
                    mainHandler.post(() -> {
                        for (WearProcedureDelegate delegate : wearProcedureDelegates) {
                            delegate.onSingleWearObtained(wearResult);
                        }
                    });
                } else {
                    return ProcedureOutput.PHOTO_INVALID;
                }
            } else {
                Log.e(TAG, "wearResponse data is null but the response was successful");
                mainHandler.post(() -> {
                    // Assigned inside a main-thread post because lastPhoto is read and cleared on
                    // the main thread by onProcedureCompleted and the restart checks.
                    lastPhoto = photo;
                });
                return  ProcedureOutput.NETWORK_ERROR;
            }
        } else {
            mainHandler.post(() -> {
                lastPhoto = photo;
            });
            return  ProcedureOutput.NETWORK_ERROR;
        }

        return ProcedureOutput.OK;
    }

    /**
     * Does nothing unless a procedure is IN_PROGRESS. It raises the flag polled by the worker,
     * interrupts the photo transfer and the current web request, and resets the current iteration
     * at once so no restart is possible; the status returns to READY only when the worker's
     * onProcedureCompleted runs.
     */
    public void stopWearProcedure() {
        Log.d(TAG,"Received stop wear procedure");
        if (getStatus() == ProcedureStatus.IN_PROGRESS) {
            setStatus(ProcedureStatus.STOP_IN_PROGRESS);
            isProcedureStopped.set(true);
            if (photoManager != null)
                photoManager.stopPhotoProcedure();
            if (httpTexaService != null)
                httpTexaService.cancelCurrentRequest();
            currentWearProcedureIteration = new WearProcedureIteration();
        }
    }
}
