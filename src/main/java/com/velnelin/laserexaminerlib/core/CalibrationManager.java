/*
 * Runs the device calibration procedure over a Bluetooth socket. A call first checks on one worker
 * thread that the device is unlocked, reads its name and confirms it is not USB-linked. It then
 * captures one photo from each of three cameras through a PhotoManager. Every outcome is reported
 * to the registered delegates by posting to a Handler. The volatile status is shared between that
 * worker and stopCalibrationProcedure, which can cut the run short. setLaserExaminerSocket must be
 * called before executeDeviceCalibration, because all streams come from that socket.
 */
package com.velnelin.laserexaminerlib.core;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.velnelin.laserexaminerlib.core.delegate.CalibrationDelegate;
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CalibrationManager {

    private final static String TAG = CalibrationManager.class.getSimpleName();

    /**
     * Filled during the pre-check only when the name command returns a value, and stays empty
     * until then.
     */
    private String deviceName = "";

    /**
     * Posted runnables loop over this list on the Handler's thread while add and remove take no
     * lock, so keep changes on that thread.
     */
    protected ArrayList<CalibrationDelegate> calibrationDelegates;

    protected volatile ProcedureStatus status;

    private BluetoothSocket laserExaminerSocket;
    private PhotoManager photoManager;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be built on a Looper thread (normally the main one), and all delegate callbacks run there.
     */
    private Handler mainHandler = new Handler();
    /**
     * A single worker thread means a second executeDeviceCalibration call queues behind a running
     * one rather than running in parallel.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public CalibrationManager() {
        this.status = ProcedureStatus.READY;
        this.calibrationDelegates = new ArrayList<>();
    }

    public CalibrationDelegate addCalibrationProcedureDelegate(CalibrationDelegate calibrationDelegate) {
        calibrationDelegates.add(calibrationDelegate);
        return calibrationDelegate;
    }

    public void removeCalibrationProcedureDelegate(WearProcedureDelegate calibrationDelegate) {
        calibrationDelegates.remove(calibrationDelegate);
    }

    /**
     * A PhotoManager that already exists is pointed at the new socket's streams. If none exists
     * yet, executeDeviceCalibration creates one later from this socket.
     */
    public void setLaserExaminerSocket(BluetoothSocket laserExaminerSocket) {
        this.laserExaminerSocket = laserExaminerSocket;
        if (photoManager != null) {
            try {
                photoManager.setStream(getInputStream(), getOutputStream());
            } catch (IOException e) {
                Log.d(TAG, "Socket exception");
            }
        }
    }

    private InputStream getInputStream() throws IOException {
        return laserExaminerSocket.getInputStream();
    }

    private OutputStream getOutputStream() throws IOException {
        return laserExaminerSocket.getOutputStream();
    }

    public ProcedureStatus getStatus() {
        return status;
    }

    @SuppressWarnings("ConstantConditions")
    private CalibrationSetupResult checkDeviceBeforeProcedure() {
        try {
            LockCommand lockCommand = new LockCommand(getInputStream(), getOutputStream());
            final CommandOutput<Boolean> lockStatus = lockCommand.getUnlockStatus();

            // A null value means the lock command itself failed. FALSE means the device is locked
            // and TRUE lets the checks go on.
            if (lockStatus.getValue() != null) {
                if (Boolean.FALSE.equals(lockStatus.getValue())) {
                    return CalibrationSetupResult.LOCKED;
                }
            } else {
                return CalibrationSetupResult.ERROR;
            }

            NameCommand nameCommand = new NameCommand(getInputStream(), getOutputStream());
            final CommandOutput<String> nameOutput = nameCommand.getDeviceNameFromDevice();
            if (nameOutput.getValue() == null) {
                return CalibrationSetupResult.ERROR;
            } else {
                deviceName = nameOutput.getValue();
            }

            UsbLinkedCommand usbLinkedCommand = new UsbLinkedCommand(getInputStream(), getOutputStream());
            final CommandOutput<Boolean> isUsbLinked = usbLinkedCommand.getUsbLinkedStatus();

            if (isUsbLinked.getValue() != null) {
                if (Boolean.TRUE.equals(isUsbLinked.getValue())) {
                    return CalibrationSetupResult.USB_LINKED;
                } else {
                    return CalibrationSetupResult.OK;
                }
            } else {
                return CalibrationSetupResult.ERROR;
            }
        } catch (IOException e) {
            return CalibrationSetupResult.ERROR;
        }
    }

    /**
     * Returns right away and does the work on the executor. Results arrive only through delegate
     * callbacks.
     */
    public void executeDeviceCalibration() {
        if (photoManager == null) {
            // The PhotoManager is created once and reused across runs. If the socket streams
            // cannot be opened, the error is posted and nothing is queued.
            try {
                photoManager = new PhotoManager(getInputStream(), getOutputStream());
            } catch (IOException e) {
                Log.d(TAG, "Socket exception");
                mainHandler.post(() -> {
                    for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                        calibrationDelegate.onProcedureError();
                    }
                });
                return;
            }
        }

        executorService.execute(() -> {
            // Status becomes IN_PROGRESS only when the task starts running. A stop request made
            // between the call and that point sees another status and is ignored.
            status = ProcedureStatus.IN_PROGRESS;
            CalibrationSetupResult setupResult = checkDeviceBeforeProcedure();
            if (setupResult == CalibrationSetupResult.OK) {
                List<Photo> photos = new ArrayList<>();
                // Cameras 0, 1 and 2 are taken in turn. The loop ends early when a stop is
                // requested or a photo comes back null.
                for (int i = 0; i < 3 && status != ProcedureStatus.STOP_IN_PROGRESS; i++) {
                    Photo photo = getCalibrationPhoto(i);
                    if (photo != null) {
                        photos.add(photo);
                    } else {
                        break;
                    }
                }

                // Completion is reported only when all three photos arrived. A stopped or failed
                // run posts nothing here, and its errors were already posted from
                // getCalibrationPhoto.
                if (photos.size() == 3) {
                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onProcedureCompleted();
                        }
                    });
                }

                synchronized (CalibrationManager.this) { status = ProcedureStatus.READY; }
                Log.d(TAG, "Finished calibration procedure.");

            } else if (setupResult == CalibrationSetupResult.USB_LINKED) {
                mainHandler.post(() -> {
                    for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                        calibrationDelegate.onUsbLinked();
                    }
                });
            } else if (setupResult == CalibrationSetupResult.LOCKED) {
                mainHandler.post(() -> {
                    for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                        calibrationDelegate.onDeviceLocked();
                    }
                });
            } else if (setupResult == CalibrationSetupResult.ERROR) {
                mainHandler.post(() -> {
                    for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                        calibrationDelegate.onProcedureError();
                    }
                });
            }
            // Every setup result ends with READY, so a later call can run and a later stop request
            // is ignored until the next run starts.
            synchronized (CalibrationManager.this) { status = ProcedureStatus.READY; }
        });
    }

    /**
     * Selects the camera, then downloads a DISC-type photo. Each PhotoDelegate event is relayed to
     * all delegates together with the camera index. Returns null when selection or download fails.
     */
    private Photo getCalibrationPhoto(final int cameraIndex) {
        WearType wearType = WearType.DISC;
        if (photoManager.setCameraForCalibration(cameraIndex)) {
            Photo photo = photoManager.getPhotoFromDevice(wearType, new PhotoDelegate() {
                @Override
                public void onUsbLinked() {
                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onUsbLinked();
                        }
                    });
                }

                @Override
                public void onPhotoSet() {
                    Log.d(TAG, "Calibration photo n." + cameraIndex + " set. Wait for the photo to be shoot.");
                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onReadyToReceivePhoto(cameraIndex);
                        }
                    });
                }

                @Override
                public void onPhotoDownloadStarted() {
                    Log.d(TAG, "Calibration photo n." + cameraIndex + " download started");
                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onPhotoDownloadStarted(cameraIndex);
                        }
                    });
                }

                @Override
                public void onPhotoDownloadedCompleted() {
                    Log.d(TAG, "Calibration photo n." + cameraIndex + " downloaded");

                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onPhotoDownloadCompleted(cameraIndex);
                        }
                    });
                }

                @Override
                public void onPhotoDownloadProgressUpdate(int received, int totalBytes) {
                    Log.d(TAG, "Received  " + received + "/" + totalBytes + " photo bytes");

                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            // Progress is a whole percent. For example 512 of 2048 bytes gives 25.
                            // If totalBytes were 0, the double division would give Infinity or
                            // NaN, and the int cast would turn those into Integer.MAX_VALUE or 0.
                            calibrationDelegate.onPhotoDownloadProgress(cameraIndex, (int) (100.0 * received / totalBytes));
                        }
                    });
                }
            });

            // A null photo after a stop request is silent. Otherwise the status is set to
            // STOP_IN_PROGRESS, so the outer loop and any later null are not reported as a second
            // error.
            if (photo == null) {
                if (status == ProcedureStatus.STOP_IN_PROGRESS) {
                    Log.d(TAG, "The photo download was manually stopped");
                } else {
                    status = ProcedureStatus.STOP_IN_PROGRESS;
                    mainHandler.post(() -> {
                        for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                            calibrationDelegate.onProcedureError();
                        }
                    });
                }
            }

            return photo;
        } else {
            // A failed camera selection posts the error but leaves the status as it is. The
            // caller's loop still ends because null is returned.
            mainHandler.post(() -> {
                for (CalibrationDelegate calibrationDelegate : calibrationDelegates) {
                    calibrationDelegate.onProcedureError();
                }
            });
        }

        return null;
    }

    /**
     * Shares the object lock with the worker's status resets and acts only during a run. It marks
     * the stop first, so the worker treats the aborted download's null photo as a manual stop
     * rather than an error.
     */
    public synchronized void stopCalibrationProcedure() {
        if (status == ProcedureStatus.IN_PROGRESS) {
            status = ProcedureStatus.STOP_IN_PROGRESS;
            if (photoManager != null) {
                photoManager.stopPhotoProcedure();
            }

        }
    }

    /**
     * Outcome of the pre-procedure checks, used by the worker to choose which delegate callback to
     * post.
     */
    private enum CalibrationSetupResult {
        LOCKED,
        ERROR,
        USB_LINKED,
        OK
    }
}
