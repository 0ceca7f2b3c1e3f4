/*
 * Simulates the device calibration without a socket. A background single-thread executor walks
 * three scripted events, and for each COMPLETED one it fakes a photo cycle: it sleeps configurable
 * delays and posts ready, download-started, progress and completed callbacks to every registered
 * delegate through a Handler. The inherited status field is polled between sleeps, so a stop
 * request ends the run early, and the field is reset to READY when the run ends. The delay setters
 * keep the progress interval positive and no larger than the total download delay, which the step
 * and percentage arithmetic relies on.
 */
package com.velnelin.laserexaminerlib.core.mock.calibration;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.velnelin.laserexaminerlib.core.CalibrationManager;
import com.velnelin.laserexaminerlib.core.ProcedureStatus;
import com.velnelin.laserexaminerlib.core.delegate.CalibrationDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mock implementation of the CalibrationManager.
 */
public class CalibrationManagerMock extends CalibrationManager {

    private static final String TAG = CalibrationManagerMock.class.getSimpleName();

    /**
     * These defaults are public and not final, and they are copied into the instance fields at
     * construction, so changing them affects only mocks created afterwards.
     */
    public static long DEFAULT_PHOTO_SET_DELAY = 500L;
    public static long DEFAULT_PHOTO_WAIT_DELAY = 500L;
    public static long DEFAULT_PHOTO_DOWNLOAD_DELAY = 2000L;
    public static long DEFAULT_PHOTO_DOWNLOAD_PROGRESS_DELAY = 200L;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the mock; every delegate callback runs on that thread, not on the executor thread.
     */
    private Handler uiHandler = new Handler();
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Holds one event per photo index 0 to 2, and executeDeviceCalibration reads exactly the first
     * three entries, so a replacement list must hold at least three.
     */
    private ArrayList<CalibrationProcedureMockEvent> events = new ArrayList<>(Arrays.asList(CalibrationProcedureMockEvent.COMPLETED,
            CalibrationProcedureMockEvent.COMPLETED, CalibrationProcedureMockEvent.COMPLETED));

    private long photoSetDelay = DEFAULT_PHOTO_SET_DELAY;
    private long photoWaitDelay = DEFAULT_PHOTO_WAIT_DELAY;
    private long photoDownloadDelay = DEFAULT_PHOTO_DOWNLOAD_DELAY;
    private long photoDownloadProgressDelay = DEFAULT_PHOTO_DOWNLOAD_PROGRESS_DELAY;

    public CalibrationManagerMock() {
        super();
    }

    @Override
    public void setLaserExaminerSocket(BluetoothSocket laserExaminerSocket) {
        // Nothing to do
    }

    public ArrayList<CalibrationProcedureMockEvent> getEvents() {
        return events;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change what the next run reads.
     */
    public void setEvents(ArrayList<CalibrationProcedureMockEvent> events) {
        this.events = events;
    }

    @Override
    public void executeDeviceCalibration() {
        // Runs on the single-thread executor, so a second call queues behind the first rather than
        // overlapping it.
        executorService.execute(() -> {
            int i = 0;
            for (; i < 3; i++) {

                CalibrationProcedureMockEvent e = events.get(i);
                // A requested stop or a non-COMPLETED event ends the loop early with i below 3:
                // BLUETOOTH_ERROR reports onProcedureError, USB_LINKED reports onDeviceLocked, and
                // any other reports nothing.
                if (status == ProcedureStatus.STOP_IN_PROGRESS || e != CalibrationProcedureMockEvent.COMPLETED) {

                    switch (e) {
                        case BLUETOOTH_ERROR:
                            uiHandler.post(() -> {
                                for (CalibrationDelegate d: calibrationDelegates) {
                                    d.onProcedureError();
                                }
                            });
                            break;
                        case USB_LINKED:
                            uiHandler.post(() -> {
                                for (CalibrationDelegate d: calibrationDelegates) {
                                    d.onDeviceLocked();
                                }
                            });
                            break;
                        default:
                            break;
                    }

                    break;
                }

                // Only a COMPLETED event without a stop reaches this point.
                if (e == CalibrationProcedureMockEvent.COMPLETED) {
                    // Blocks this executor thread for the whole photo cycle, so the next event is
                    // read only after this photo's callbacks have been posted.
                    executeMockPhotoDownload(i);
                }
            }

            // i is 3 only when neither a stop nor a non-COMPLETED event broke out of the loop.
            if (i == 3) {
                uiHandler.post(() -> {
                    for (CalibrationDelegate l: calibrationDelegates) {
                        l.onProcedureCompleted();
                    }
                });
            }

            // Reset on every exit path, whether the loop finished, was stopped or hit a
            // non-COMPLETED event.
            status = ProcedureStatus.READY;
            Log.d(TAG, "Finished calibration procedure.");
        });
    }

    public long getPhotoSetDelay() {
        return photoSetDelay;
    }

    public void setPhotoSetDelay(long photoSetDelay) {
        if (photoSetDelay >= 0L) this.photoSetDelay = photoSetDelay;
    }

    public long getPhotoWaitDelay() {
        return photoWaitDelay;
    }

    public void setPhotoWaitDelay(long photoWaitDelay) {
        if (photoWaitDelay >= 0L) this.photoWaitDelay = photoWaitDelay;
    }

    public long getPhotoDownloadDelay() {
        return photoDownloadDelay;
    }

    public void setPhotoDownloadDelay(long photoDownloadDelay) {
        // Negative values are ignored, and values below the progress delay are raised to it; with
        // the progress delay at 200, a request of 0 stores 200, which keeps the divisor in the
        // percentage step from being zero.
        if (photoDownloadDelay >= 0L) this.photoDownloadDelay = Math.max(photoDownloadDelay, this.photoDownloadProgressDelay);
    }

    public long getPhotoDownloadProgressDelay() {
        return photoDownloadProgressDelay;
    }

    public void setPhotoDownloadProgressDelay(long photoDownloadProgressDelay) {
        // Values below one are ignored, and the progress delay never exceeds the total download
        // delay.
        if (photoDownloadProgressDelay > 0L) this.photoDownloadProgressDelay = Math.min(photoDownloadProgressDelay, this.photoDownloadDelay);
    }

    /**
     * progressive is the photo index from the calibration loop and is passed unchanged to every
     * callback. An interrupted sleep is only logged, and the cycle continues with the next step.
     */
    private void executeMockPhotoDownload(final int progressive) {
        try {
            Thread.sleep(photoSetDelay);
        } catch (InterruptedException e) {
            Log.e(TAG, "Could not wait photo ready");
        }

        // Status is checked after each sleep so that a stop requested during the wait suppresses
        // the callbacks that would follow it.
        if (status == ProcedureStatus.STOP_IN_PROGRESS)
            return;

        uiHandler.post(() -> {
            for (CalibrationDelegate l: calibrationDelegates) {
                l.onReadyToReceivePhoto(progressive);
            }
        });

        try {
            Thread.sleep(photoWaitDelay);
        } catch (InterruptedException e) {
            Log.e(TAG, "Could not wait \"wait for photo\"");
        }

        if (status == ProcedureStatus.STOP_IN_PROGRESS)
            return;

        uiHandler.post(() -> {
            for (CalibrationDelegate l: calibrationDelegates) {
                l.onPhotoDownloadStarted(progressive);
            }
        });

        // Takes the ceiling of total over interval: 2100 and 200 give (2100 + 199) / 200 = 11
        // steps.
        int steps = (int) ((photoDownloadDelay + photoDownloadProgressDelay - 1L) / photoDownloadProgressDelay);

        for (int i = 1; i <= steps; i++) {
            // Each sleep is one interval, except for a shorter remainder at the end; with 2100 and
            // 200, the eleventh step sleeps 2100 - 10 * 200 = 100 ms.
            long sleepTime = Math.min((photoDownloadDelay - (i - 1) * photoDownloadProgressDelay), photoDownloadProgressDelay);

            if (status == ProcedureStatus.STOP_IN_PROGRESS)
                break;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not wait download progress");
            }

            if (status == ProcedureStatus.STOP_IN_PROGRESS)
                break;

            int finalI = i;
            uiHandler.post(() -> {
                // Computed when the posted runnable runs, from the delay fields at that moment;
                // with 2100 and 200, step 10 gives 2000 * 100 / 2100 = 95, and step 11 is clamped
                // to 2100, giving 100.
                int percentageProgress = (int) ((Math.min(photoDownloadProgressDelay * finalI, photoDownloadDelay) * 100) / photoDownloadDelay);

                for (CalibrationDelegate l: calibrationDelegates) {
                    l.onPhotoDownloadProgress(progressive, percentageProgress);
                }
            });
        }

        // A stop that broke the progress loop also skips the completion callback.
        if (status == ProcedureStatus.STOP_IN_PROGRESS)
            return;

        uiHandler.post(() -> {
            for (CalibrationDelegate l: calibrationDelegates) {
                l.onPhotoDownloadCompleted(progressive);
            }
        });
    }
}
