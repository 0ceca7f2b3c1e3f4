/*
 * Simulates a firmware upload and a firmware version query without a device. The scripted event
 * chooses the upload outcome: COMPLETED runs a timed upload on a single-thread executor and posts
 * start, stepped progress and completion to each registered procedure delegate on the Handler
 * thread, while the other two outcomes post one failure callback at once. The version query sleeps
 * the command delay on the same executor and then hands the configured version to the caller's
 * delegate, so it is queued behind any running upload. The inherited status field moves to
 * IN_PROGRESS and back to READY around the upload, and it is polled so the upload can stop early.
 */
package com.velnelin.laserexaminerlib.core.mock.firmware;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.velnelin.laserexaminerlib.core.FirmwareManager;
import com.velnelin.laserexaminerlib.core.FirmwareVersion;
import com.velnelin.laserexaminerlib.core.ProcedureStatus;
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate;
import com.velnelin.laserexaminerlib.core.delegate.FirmwareProcedureDelegate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mock implementation of the FirmwareManager.
 */
public class FirmwareManagerMock extends FirmwareManager {

    private static final String TAG = FirmwareManagerMock.class.getSimpleName();

    public static final FirmwareVersion DEFAULT_FIRMWARE_VERSION = new FirmwareVersion(1, 1009);
    public static final long DEFAULT_COMMANDS_DELAY = 200L;
    public static final long DEFAULT_UPLOAD_MOCK_DELAY = 2000L;
    public static final long DEFAULT_UPLOAD_PROGRESS_DELAY = 500L;

    /**
     * The handler related to the main thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Shared by the upload and getFirmwareApp, so a version query waits until a running upload has
     * finished.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The firmware version that will be returned by getFirmwareApp.
     * Will be returned null if commandsSuccess is false.
     */
    private FirmwareVersion mockFirmwareVersion = DEFAULT_FIRMWARE_VERSION;

    /**
     * The delay (in ms) used to mock the command to get the firmware
     * version.
     */
    private long commandsDelay = DEFAULT_COMMANDS_DELAY;

    /**
     * When it is false the commands will return a null version,
     * simulating commands' failures.
     */
    private boolean commandsSuccess = true;

    /**
     * The total delay (in ms) used to mock the whole upload, from 0 to 100%.
     */
    public long uploadMockDelay = DEFAULT_UPLOAD_MOCK_DELAY;

    /**
     * The delay (in ms) between each progress received by the callback.
     * E.g. if this value is 500 and uploadMockDelay is 2000 (default values)
     * 4 times it will be called "onUploadProgress(uploadProgress)"
     * with uploadProgress at 25%, 50%, 75% and 100%.
     */
    public long uploadProgressDelay = DEFAULT_UPLOAD_PROGRESS_DELAY;

    private FirmwareMockProcedureEnum event = FirmwareMockProcedureEnum.COMPLETED;

    /**
     * Constructor.
     */
    public FirmwareManagerMock() {
        super();
    }

    public FirmwareVersion getMockFirmwareVersion() {
        return mockFirmwareVersion;
    }

    public void setMockFirmwareVersion(FirmwareVersion mockFirmwareVersion) {
        this.mockFirmwareVersion = mockFirmwareVersion;
    }

    public long getCommandsDelay() {
        return commandsDelay;
    }

    public void setCommandsDelay(long delay) {
        if (delay >= 0L) this.commandsDelay = delay;
    }

    public long getUploadMockDelay() {
        return uploadMockDelay;
    }

    public void setUploadMockDelay(long uploadMockDelay) {
        // The result is never below the progress delay, which setUploadProgressDelay keeps
        // positive, so the divisor used for percentages stays nonzero; a request of 100 with a
        // progress delay of 500 stores 500.
        this.uploadMockDelay = Math.max(uploadMockDelay, uploadProgressDelay);
    }

    public long getUploadProgressDelay() {
        return uploadProgressDelay;
    }

    public void setUploadProgressDelay(long uploadProgressDelay) {
        // Keeps the progress interval positive and no larger than the total upload delay.
        if (uploadProgressDelay > 0L) this.uploadProgressDelay = Math.min(uploadProgressDelay, uploadMockDelay);
    }

    public FirmwareMockProcedureEnum getEvent() {
        return event;
    }

    public void setEvent(FirmwareMockProcedureEnum event) {
        this.event = event;
    }

    @Override
    public void setLaserExaminerSocket(BluetoothSocket laserExaminerSocket) {
        // Nothing to do
    }

    @Override
    public void executeFirmwareProcedure(byte[] firmwareBin) {

        // Only COMPLETED starts work on the executor and changes status; the other outcomes post
        // their single callback straight from this call and leave status unchanged.
        switch (event) {
            case COMPLETED:
                executorService.execute(() -> {
                    // Set on the executor thread, so status becomes IN_PROGRESS only once any
                    // earlier queued task, such as a version query, has finished.
                    status = ProcedureStatus.IN_PROGRESS;

                    uiHandler.post(() -> {
                        for (FirmwareProcedureDelegate l: firmwareDelegates) {
                            l.onUploadStarted();
                        }
                    });

                    // Ceiling division: 1800 and 500 give (1800 + 499) / 500 = 4 steps, sleeping
                    // 500, 500, 500 and a 300 ms remainder.
                    int steps = (int) ((uploadMockDelay + uploadProgressDelay - 1L) / uploadProgressDelay);

                    for (int i = 1; i <= steps; i++) {
                        long sleepTime = Math.min((uploadMockDelay - (i - 1) * uploadProgressDelay), uploadProgressDelay);

                        if (status == ProcedureStatus.STOP_IN_PROGRESS)
                            break;

                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Could not wait upload progress");
                        }

                        if (status == ProcedureStatus.STOP_IN_PROGRESS)
                            break;

                        int finalI = i;
                        uiHandler.post(() -> {
                            // With 1800 and 500, the steps report 27, 55, 83 and, once the last
                            // value is clamped to 1800, 100; the delay fields are read when the
                            // runnable runs, not when it is posted.
                            int percentageProgress = (int) ((Math.min(uploadProgressDelay * finalI, uploadMockDelay) * 100) / uploadMockDelay);

                            for (FirmwareProcedureDelegate l: firmwareDelegates) {
                                l.onUploadProgress(percentageProgress);
                            }
                        });
                    }

                    // A stop breaks the loop and suppresses onUploadCompleted, but status is still
                    // reset to READY below.
                    if (status != ProcedureStatus.STOP_IN_PROGRESS) {
                        uiHandler.post(() -> {
                            for (FirmwareProcedureDelegate l: firmwareDelegates) {
                                l.onUploadCompleted();
                            }
                        });
                    }

                    status = ProcedureStatus.READY;
                });
                break;
            case USB_NOT_LINKED:
                uiHandler.post(() -> {
                    for (FirmwareProcedureDelegate l: firmwareDelegates) {
                        l.onUsbNotLinked();
                    }
                });
                break;
            case ERROR:
                uiHandler.post(() -> {
                    for (FirmwareProcedureDelegate l: firmwareDelegates) {
                        l.onProcedureError();
                    }
                });
                break;
        }
    }

    @Override
    public void getFirmwareApp(FirmwareAppDelegate delegate) {
        // The delegate is called once, on the Handler's thread, after the command delay has
        // elapsed; an interrupted sleep is logged, and the answer is still sent.
        executorService.execute(() -> {
            try {
                Thread.sleep(commandsDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not wait commands delay");
            }

            uiHandler.post(() -> {
               if (commandsSuccess) {
                   delegate.onFirmwareAppVersion(mockFirmwareVersion);
               } else {
                   delegate.onFirmwareAppVersion(null);
               }
            });
        });
    }
}
