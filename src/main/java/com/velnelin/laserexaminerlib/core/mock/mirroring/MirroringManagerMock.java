/*
 * Simulates the laser examiner device for MirroringManager callers, answering each query from
 * configurable fields after a delay. Every command, setup and wear procedure runs as a task on one
 * single-thread executor, in submission order, and each reply is posted through a Handler to the
 * thread that built this object. A wear procedure walks the wearMockData list, one entry per
 * iteration. For each entry it simulates photo readiness, download progress and wear estimation
 * with sleeps, and it checks isProcedureStopped between steps. The procedure ends by mapping the
 * stop flag, or else the last entry's event, to a ProcedureOutput and passing it to
 * onProcedureCompleted.
 */
package com.velnelin.laserexaminerlib.core.mock.mirroring;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.velnelin.laserexaminerlib.core.FirmwareVersion;
import com.velnelin.laserexaminerlib.core.MirroringManager;
import com.velnelin.laserexaminerlib.core.ProcedureOutput;
import com.velnelin.laserexaminerlib.core.ProcedureStatus;
import com.velnelin.laserexaminerlib.core.WearPosition;
import com.velnelin.laserexaminerlib.core.WearProcedureIteration;
import com.velnelin.laserexaminerlib.core.WearType;
import com.velnelin.laserexaminerlib.core.delegate.BatteryPercentDelegate;
import com.velnelin.laserexaminerlib.core.delegate.DeviceNameDelegate;
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate;
import com.velnelin.laserexaminerlib.core.delegate.LockStatusDelegate;
import com.velnelin.laserexaminerlib.core.delegate.PingDelegate;
import com.velnelin.laserexaminerlib.core.delegate.RemainingSecondsDelegate;
import com.velnelin.laserexaminerlib.core.delegate.SetupWearProcedureDelegate;
import com.velnelin.laserexaminerlib.core.delegate.UsbLinkedDelegate;
import com.velnelin.laserexaminerlib.core.delegate.WatchDogDelegate;
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate;
import com.velnelin.laserexaminerlib.core.mock.SetupProcedureMockEvent;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MirroringManagerMock extends MirroringManager {

    private static final String TAG = MirroringManagerMock.class.getSimpleName();
    /**
     * All delays here are in milliseconds, because they are passed straight to Thread.sleep.
     */
    private static final long DEFAULT_COMMANDS_DELAY = 100;
    private static final String DEFAULT_MOCKED_DEVICE_NAME = "LSGAT000001";
    private static final FirmwareVersion DEFAULT_FIRMWARE_VERSION = new FirmwareVersion(1, 1007);
    private static final float DEFAULT_BATTERY_PERCENT = 75.0f;
    private static final int DEFAULT_REMAINING_SECONDS = 5 * 60;
    private static final long DEFAULT_SETUP_DELAY = 1000;
    private static long DEFAULT_PHOTO_SET_DELAY = 100;
    private static long DEFAULT_PHOTO_WAIT_DELAY = 1000;
    private static long DEFAULT_PHOTO_DOWNLOAD_DELAY = 1000;
    private static long DEFAULT_PHOTO_DOWNLOAD_PROGRESS_DELAY = 200;
    private static long DEFAULT_WEAR_ESTIMATION_DELAY = 200;

    private long commandsDelay = DEFAULT_COMMANDS_DELAY;
    /**
     * Tasks run one at a time, so a wear procedure sleeping on this thread holds back the replies
     * of commands queued after it until it finishes.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and every delegate
     * callback is posted there.
     */
    private Handler uiHandler = new Handler();
    private String mockedDeviceName = DEFAULT_MOCKED_DEVICE_NAME;
    private boolean isUsbLinked = false;
    private FirmwareVersion mockFirmwareVersion = DEFAULT_FIRMWARE_VERSION;
    private float batteryPercent = DEFAULT_BATTERY_PERCENT;
    private int remainingSeconds = DEFAULT_REMAINING_SECONDS;
    private boolean isUnlocked = true;
    private ArrayList<WatchDogDelegate> mockWatchDogDelegates = new ArrayList<>();
    /**
     * Selects which single callback setupWearProcedure sends after setupDelay.
     */
    private SetupProcedureMockEvent setupProcedureEvent = SetupProcedureMockEvent.COMPLETED;
    private long setupDelay = DEFAULT_SETUP_DELAY;
    /**
     * Each entry scripts one wear iteration, its result and its event, and entries are consumed in
     * list order.
     */
    private ArrayList<WearMock> wearMockData = new ArrayList<>();
    private long photoSetDelay = DEFAULT_PHOTO_SET_DELAY;
    private long photoWaitDelay = DEFAULT_PHOTO_WAIT_DELAY;
    private long photoDownloadDelay = DEFAULT_PHOTO_DOWNLOAD_DELAY;
    private long photoDownloadProgressDelay = DEFAULT_PHOTO_DOWNLOAD_PROGRESS_DELAY;
    private long wearEstimationDelay = DEFAULT_WEAR_ESTIMATION_DELAY;
    /**
     * This flag is volatile because caller-thread methods write it while the executor thread polls
     * it in the photo wait loop.
     */
    private volatile boolean waitFromFirstPhoto = false;

    public long getCommandsDelay() {
        return commandsDelay;
    }

    /**
     * A negative value is ignored and the previous delay stays.
     */
    public void setCommandsDelay(long commandsDelay) {
        if (commandsDelay >= 0)
            this.commandsDelay = commandsDelay;
    }

    private interface CommandDelegate {
        void onCommandDelayed();
    }

    /**
     * Sleeps on the executor thread, then posts the callback to the handler thread. If the sleep
     * is interrupted, this only logs, and the callback is still posted.
     */
    private void executeCommandDelay(CommandDelegate commandDelegate) {
        executorService.submit(() -> {
            try {
                Thread.sleep(commandsDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not wait the commands delay");
            }
            uiHandler.post(commandDelegate::onCommandDelayed);
        });
    }

    @Override
    public void ping(byte[] data, PingDelegate delegate) {
        // The payload is ignored, and success is reported after the delay.
        executeCommandDelay(() -> delegate.onPing(true));
    }

    @Override
    public String getDeviceName() {
        return mockedDeviceName;
    }

    public void setMockDeviceName(String mockedDeviceName) {
        this.mockedDeviceName = mockedDeviceName;
    }

    @Override
    public void getDeviceName(DeviceNameDelegate delegate) {
        // The field is read when the posted lambda runs, so a name set before the delay elapses is
        // the one reported.
        executeCommandDelay(() -> delegate.onDeviceName(mockedDeviceName));
    }

    public boolean isUsbLinked() {
        return isUsbLinked;
    }

    public void setUsbLinked(boolean isUsbLinked) {
        this.isUsbLinked = isUsbLinked;
    }

    @Override
    public void checkUsbLinked(UsbLinkedDelegate delegate) {
        executeCommandDelay(() -> delegate.onUsbLinkedStatus(isUsbLinked));
    }

    @Override
    public FirmwareVersion getFirmwareVersion() {
        return mockFirmwareVersion;
    }

    public void setMockFirmwareVersion(FirmwareVersion mockFirmwareVersion) {
        this.mockFirmwareVersion = mockFirmwareVersion;
    }

    @Override
    public void getFirmwareVersion(FirmwareAppDelegate delegate) {
        executeCommandDelay(() -> delegate.onFirmwareAppVersion(mockFirmwareVersion));
    }

    public float getMockBatteryPercent() {
        return batteryPercent;
    }

    public void setMockBatteryPercent(float batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    @Override
    public void getBatteryPercent(BatteryPercentDelegate delegate) {
        executeCommandDelay(() -> delegate.onBatteryPercent(batteryPercent));
    }

    public int getMockRemainingSeconds() {
        return remainingSeconds;
    }

    public void setMockRemainingSeconds(int remainingSeconds) {
        this.remainingSeconds = remainingSeconds;
    }

    @Override
    public void getRemainingSeconds(RemainingSecondsDelegate delegate) {
        executeCommandDelay(() -> delegate.remainingSecondsDelegate(remainingSeconds));
    }

    public boolean isMockUnlocked() {
        return isUnlocked;
    }

    public void setMockUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    @Override
    public void getLockStatus(LockStatusDelegate delegate) {
        executeCommandDelay(() -> delegate.onLockStatus(isUnlocked));
    }

    @Override
    public void addWatchDogDelegate(WatchDogDelegate delegate) {
        mockWatchDogDelegates.add(delegate);
    }

    @Override
    public void removeWatchDogDelegate(WatchDogDelegate delegate) {
        mockWatchDogDelegates.remove(delegate);
    }

    /**
     * Cancels any earlier timer so only one runs. The new timer fires at once and then every 30 s,
     * and each tick goes through executeCommandDelay, so delegates get the values on the handler
     * thread.
     */
    @Override
    public void startWatchDog() {
        if (watchDogTimer != null) {
            watchDogTimer.cancel();
        }
        watchDogTimer = new Timer();
        watchDogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                executeCommandDelay(() -> {
                    for (WatchDogDelegate watchDogDelegate : mockWatchDogDelegates) {
                        watchDogDelegate.onBatteryChargePercent(batteryPercent, isUsbLinked);
                        watchDogDelegate.onRemainingSecondsBeforeTurnOff(remainingSeconds);
                    }
                });
            }
        }, 0L, 30000L);
    }

    @Override
    public void stopWatchdog() {
        // Only cancels the timer. startWatchDog replaces the reference, and cancelling a Timer
        // twice has no effect.
        if (watchDogTimer != null) {
            watchDogTimer.cancel();
        }
    }

    //region setup procedure

    public long getSetupDelay() {
        return setupDelay;
    }

    public void setSetupDelay(long setupDelay) {
        if (setupDelay >= 0) {
            this.setupDelay = setupDelay;
        }
    }

    @Override
    public void setupWearProcedure(HttpTexaService httpService) {
        // onSetupStarted is posted as soon as the task runs, which may be after earlier queued
        // tasks. The executor then sleeps setupDelay and posts the one outcome chosen by
        // setupProcedureEvent.
        executorService.submit(() -> {
            uiHandler.post(() -> {
                for (SetupWearProcedureDelegate setupWearProcedureDelegate : setupWearProcedureDelegates) {
                    setupWearProcedureDelegate.onSetupStarted();
                }
            });

            try {
                Thread.sleep(setupDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not delay setup");
            }

            uiHandler.post(() -> {
                switch (setupProcedureEvent) {

                    case COMPLETED:
                        for (SetupWearProcedureDelegate setupWearProcedureDelegate : setupWearProcedureDelegates) {
                            setupWearProcedureDelegate.onSetupCompleted();
                        }
                        break;
                    case LOCKED:
                        for (SetupWearProcedureDelegate setupWearProcedureDelegate : setupWearProcedureDelegates) {
                            setupWearProcedureDelegate.onLockedDevice();
                        }
                        break;
                    case NETWORK_ERROR:
                        for (SetupWearProcedureDelegate setupWearProcedureDelegate : setupWearProcedureDelegates) {
                            setupWearProcedureDelegate.onNetworkError();
                        }
                        break;
                    // A BLUETOOTH_ERROR setup outcome is reported as onSetupError.
                    case BLUETOOTH_ERROR:
                        for (SetupWearProcedureDelegate setupWearProcedureDelegate : setupWearProcedureDelegates) {
                            setupWearProcedureDelegate.onSetupError();
                        }
                        break;
                }
            });
        });
    }

    //endregion

    //region wear procedure

    public ArrayList<WearMock> getWearMockData() {
        return wearMockData;
    }

    public void setWearMockData(ArrayList<WearMock> wearMockData) {
        // Stored by reference. The wear methods read the field when they are called, so replacing
        // the list later does not redirect a procedure already started.
        this.wearMockData = wearMockData;
    }

    public long getPhotoSetDelay() {
        return photoSetDelay;
    }

    public void setPhotoSetDelay(long photoSetDelay) {
        if (photoSetDelay >= 0)
            this.photoSetDelay = photoSetDelay;
    }

    public long getPhotoWaitDelay() {
        return photoWaitDelay;
    }

    public void setPhotoWaitDelay(long photoWaitDelay) {
        if (photoWaitDelay >= 0)
            this.photoWaitDelay = photoWaitDelay;
    }

    public long getPhotoDownloadDelay() {
        return photoDownloadDelay;
    }

    /**
     * Keeps the download delay at least as long as one progress step. For example, with a 200 ms
     * step, setting 100 ms gives 200 ms.
     */
    public void setPhotoDownloadDelay(long delay) {
        if (delay >= 0) {
            photoDownloadDelay = Math.max(delay, photoDownloadProgressDelay);
        }
    }

    public long getPhotoDownloadProgressDelay() {
        return photoDownloadProgressDelay;
    }

    public void setPhotoDownloadProgressDelay(long delay) {
        if (delay >= 0) {
            // Keeps the progress step no longer than the download delay. For example, with a 1000
            // ms download, setting 1500 gives 1000. Together with the setter above, this means the
            // download delay is 0 only when the step is also 0.
            photoDownloadProgressDelay = Math.min(delay, photoDownloadDelay);
        }
    }

    public long getWearEstimationDelay() {
        return wearEstimationDelay;
    }

    public void setWearEstimationDelay(long wearEstimationDelay) {
        if (wearEstimationDelay >= 0) {
            this.wearEstimationDelay = wearEstimationDelay;
        }
    }

    /**
     * Takes effect only while the status is READY. It holds the first photo's wait loop until
     * makeFirstPhotoReady, the second iteration, a restart or a stop clears the flag.
     */
    public void setWaitFromFirstPhoto() {
        if (getStatus() == ProcedureStatus.READY) {
            waitFromFirstPhoto = true;
        }
    }

    /**
     * The wait loop notices the change at its next photoWaitDelay wake-up.
     */
    public void makeFirstPhotoReady() {
        waitFromFirstPhoto = false;
    }

    /**
     * Returns false, starting nothing, when there is no mock data. Otherwise it clamps iterations
     * into the MIN/MAX range, sets IN_PROGRESS at once, and queues the run.
     */
    @Override
    public boolean getWear(WearType type, WearPosition position, int iterations) {
        if (wearMockData.isEmpty())
            return false;

        if (iterations < MirroringManager.MIN_WEAR_ITERATIONS) {
            iterations = MirroringManager.MIN_WEAR_ITERATIONS;
        } else if (iterations > MirroringManager.MAX_WEAR_ITERATIONS) {
            iterations = MirroringManager.MAX_WEAR_ITERATIONS;
        }

        currentWearProcedureIteration = new WearProcedureIteration(iterations, type, position);
        // This local copy lets the task keep counting on this object even after stopWearProcedure
        // replaces the field.
        final WearProcedureIteration currentWearProcedureIteration = this.currentWearProcedureIteration;

        setStatus(ProcedureStatus.IN_PROGRESS);

        ArrayList<WearMock> thisWearMockData = wearMockData;

        executorService.submit(() -> {
            // If the loop stops before reading any entry and no stop was requested, the outcome
            // maps to OK.
            WearProcedureMockEvent lastEvent = WearProcedureMockEvent.COMPLETED;

            int iteration = 0;
            // At most min(list size, iterations) entries run. For example, 3 COMPLETED entries
            // with 5 iterations end after 3 entries with OK.
            for (WearMock wearMock : thisWearMockData) {
                if (iteration >= currentWearProcedureIteration.iterations) {
                    break;
                }

                // From the second entry on, any first-photo hold is released, so only the first
                // photo can be held.
                if (iteration > 0) {
                    waitFromFirstPhoto = false;
                }

                if (isProcedureStopped.get()) {
                    break;
                }

                // The event is recorded before the checks below, so the event of the entry that
                // breaks the loop becomes the procedure outcome.
                lastEvent = wearMock.mockEvent;

                // BLUETOOTH_ERROR and USB_LINKED end the procedure before any photo callback for
                // this entry.
                if (!wearMock.isPhotoDownloadCorrect()) {
                    break;
                }

                executeMockPhotoDownload();

                if (isProcedureStopped.get()) {
                    break;
                }

                // A COMPLETED entry with no result is rewritten to PHOTO_INVALID inside the shared
                // list, so it also reads PHOTO_INVALID in later runs.
                if (wearMock.mockEvent == WearProcedureMockEvent.COMPLETED && wearMock.wearResult == null) {
                    wearMock.mockEvent = WearProcedureMockEvent.PHOTO_INVALID;
                    lastEvent = wearMock.mockEvent;
                }

                // NETWORK_ERROR ends the procedure after the download callbacks but before
                // estimation.
                if (wearMock.mockEvent == WearProcedureMockEvent.NETWORK_ERROR) {
                    break;
                }

                executeWearEstimation();

                // Any entry not COMPLETED, such as PHOTO_INVALID, ends the procedure after the
                // estimation delay and posts no single wear.
                if (isProcedureStopped.get() || wearMock.mockEvent != WearProcedureMockEvent.COMPLETED) {
                    break;
                }

                uiHandler.post(() -> {
                    for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                        // wearResult is non-null here, since a COMPLETED entry without a result
                        // was rewritten above.
                        wearProcedureDelegate.onSingleWearObtained(Objects.requireNonNull(wearMock.wearResult));
                    }
                });

                // The counter advances after the post, so the next entry's download callbacks
                // report the next iteration number.
                currentWearProcedureIteration.incrementIteration();
                iteration++;
            }

            // Called on the executor thread, not posted. A stop takes precedence over the last
            // event.
            onProcedureCompleted(getProcedureOutput(isProcedureStopped.get(), lastEvent), type, position, currentWearProcedureIteration);
        });

        return true;
    }

    /**
     * Each of the five event constants has its own case, so the default branch covers none of
     * them.
     */
    private ProcedureOutput getProcedureOutput(boolean isProcedureStopped, WearProcedureMockEvent lastEvent) {
        if (isProcedureStopped) {
            return ProcedureOutput.PROCEDURE_STOPPED;
        } else {
            switch (lastEvent) {
                case COMPLETED:
                    return ProcedureOutput.OK;
                case USB_LINKED:
                    return ProcedureOutput.USB_LINKED;
                case NETWORK_ERROR:
                    return ProcedureOutput.NETWORK_ERROR;
                case PHOTO_INVALID:
                    return ProcedureOutput.PHOTO_INVALID;
                case BLUETOOTH_ERROR:
                    return ProcedureOutput.BLUETOOTH_ERROR;
                default:
                    return ProcedureOutput.OK;
            }
        }
    }


    @Override
    public boolean restartLastIteration() {
        // Needs a current iteration that is set and not stopped, plus mock data, or it returns
        // false without queuing work.
        if (!currentWearProcedureIteration.isSet())
            return false;

        if (isProcedureStopped.get())
            return false;

        if (wearMockData.isEmpty())
            return false;

        final WearType wearType = currentWearProcedureIteration.wearType;
        final WearPosition wearPosition = currentWearProcedureIteration.wearPosition;
        final WearProcedureIteration currentWearProcedureIteration = this.currentWearProcedureIteration;

        // Clears any first-photo hold so the replay never waits on it.
        waitFromFirstPhoto = false;
        setStatus(ProcedureStatus.IN_PROGRESS);

        ArrayList<WearMock> thisWearMockData = wearMockData;

        executorService.submit(() -> {
            WearProcedureMockEvent lastEvent = WearProcedureMockEvent.COMPLETED;

            // The whole list is replayed from its first entry with no iteration cap. Entries run
            // until a stop, a failing event or the list end, and the existing counter keeps
            // increasing.
            for (WearMock wearMock : thisWearMockData) {
                if (isProcedureStopped.get()) {
                    break;
                }

                lastEvent = wearMock.mockEvent;

                if (!wearMock.isPhotoDownloadCorrect()) {
                    break;
                }

                executeMockPhotoDownload();

                if (isProcedureStopped.get()) {
                    break;
                }

                if (wearMock.mockEvent == WearProcedureMockEvent.COMPLETED && wearMock.wearResult == null) {
                    wearMock.mockEvent = WearProcedureMockEvent.PHOTO_INVALID;
                    lastEvent = wearMock.mockEvent;
                }

                if (wearMock.mockEvent == WearProcedureMockEvent.NETWORK_ERROR) {
                    break;
                }

                executeWearEstimation();

                if (isProcedureStopped.get() || wearMock.mockEvent != WearProcedureMockEvent.COMPLETED) {
                    break;
                }

                uiHandler.post(() -> {
                    for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                        wearProcedureDelegate.onSingleWearObtained(Objects.requireNonNull(wearMock.wearResult));
                    }
                });

                currentWearProcedureIteration.incrementIteration();
            }

            onProcedureCompleted(getProcedureOutput(isProcedureStopped.get(), lastEvent), wearType, wearPosition, currentWearProcedureIteration);
        });

        return true;
    }

    @Override
    public boolean restartFromPhotoUpload() {
        if (!currentWearProcedureIteration.isSet())
            return false;

        if (isProcedureStopped.get())
            return false;

        if (wearMockData.isEmpty())
            return false;

        final WearType wearType = currentWearProcedureIteration.wearType;
        final WearPosition wearPosition = currentWearProcedureIteration.wearPosition;
        final WearProcedureIteration currentWearProcedureIteration = this.currentWearProcedureIteration;

        waitFromFirstPhoto = false;

        setStatus(ProcedureStatus.IN_PROGRESS);

        // The first entry stands for the photo already received, so no download is repeated for it
        // and its BLUETOOTH_ERROR or USB_LINKED event is never checked here.
        WearMock firstWearMock = wearMockData.get(0);

        // This is a view backed by the list present when the method was called.
        List<WearMock> otherWearMocks = wearMockData.subList(1, wearMockData.size());

        executorService.submit(() -> {
            WearProcedureMockEvent lastEvent = firstWearMock.mockEvent;

            if (firstWearMock.mockEvent == WearProcedureMockEvent.COMPLETED && firstWearMock.wearResult == null) {
                firstWearMock.mockEvent = WearProcedureMockEvent.PHOTO_INVALID;
                lastEvent = firstWearMock.mockEvent;
            }

            // The first photo is already uploaded: only its wear estimation is repeated
            if (firstWearMock.mockEvent != WearProcedureMockEvent.NETWORK_ERROR) {
                executeWearEstimation();

                // Only a completed first estimation counts as an iteration and lets the remaining
                // entries run.
                if (firstWearMock.mockEvent == WearProcedureMockEvent.COMPLETED && !isProcedureStopped.get()) {
                    currentWearProcedureIteration.incrementIteration();

                    // The iteration count is checked once, before the loop. Inside it, entries run
                    // until a stop, a failing event or the end of the list.
                    if (currentWearProcedureIteration.currentIteration < currentWearProcedureIteration.iterations) {
                        for (WearMock wearMock : otherWearMocks) {
                            if (isProcedureStopped.get()) {
                                break;
                            }

                            lastEvent = wearMock.mockEvent;

                            if (!wearMock.isPhotoDownloadCorrect()) {
                                break;
                            }

                            executeMockPhotoDownload();

                            if (isProcedureStopped.get()) {
                                break;
                            }

                            if (wearMock.mockEvent == WearProcedureMockEvent.COMPLETED && wearMock.wearResult == null) {
                                wearMock.mockEvent = WearProcedureMockEvent.PHOTO_INVALID;
                                lastEvent = wearMock.mockEvent;
                            }

                            if (wearMock.mockEvent == WearProcedureMockEvent.NETWORK_ERROR) {
                                break;
                            }

                            executeWearEstimation();

                            if (isProcedureStopped.get() || wearMock.mockEvent != WearProcedureMockEvent.COMPLETED) {
                                break;
                            }

                            uiHandler.post(() -> {
                                for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                                    wearProcedureDelegate.onSingleWearObtained(Objects.requireNonNull(wearMock.wearResult));
                                }
                            });

                            currentWearProcedureIteration.incrementIteration();
                        }
                    }
                }
            }

            onProcedureCompleted(getProcedureOutput(isProcedureStopped.get(), lastEvent), wearType, wearPosition, currentWearProcedureIteration);

        });

        return true;
    }

    /**
     * Runs on the executor thread in this order: photoSetDelay, the ready-to-receive callback, the
     * wait loop, the download-start callback, the progress steps, and the completed callback. On a
     * stop it returns silently, and callers recheck the flag.
     */
    private void executeMockPhotoDownload() {
        try {
            Thread.sleep(photoSetDelay);
        } catch (InterruptedException e) {
            Log.e(TAG, "Could not wait photo ready");
        }

        if (isProcedureStopped.get()) {
            return;
        }

        // These values are captured only after the stop check. After a stop the field holds a
        // fresh iteration object, but by then this method has already returned.
        final WearType wearType = currentWearProcedureIteration.wearType;
        final WearPosition wearPosition = currentWearProcedureIteration.wearPosition;
        // This snapshot makes every callback from this download report the same iteration, even if
        // the counter moves later.
        final int currentIteration = currentWearProcedureIteration.currentIteration;

        uiHandler.post(() -> {
            for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                wearProcedureDelegate.onReadyToReceivePhoto(wearType, wearPosition, currentIteration);
            }
        });

        // Sleeps photoWaitDelay at least once even without a hold, then keeps polling at that
        // interval while a hold is armed and no stop is requested.
        do {
            try {
                Thread.sleep(photoWaitDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not wait \"wait for photo\"");
            }
        } while (waitFromFirstPhoto && !isProcedureStopped.get());

        if (isProcedureStopped.get()) {
            return;
        }

        uiHandler.post(() -> {
            for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                wearProcedureDelegate.onPhotoDownloadStarted(wearType, wearPosition, currentIteration);
            }
        });

        long currentPhotoDownloadProgressDelay;

        // Number of progress steps needed to cover the whole download delay (rounded up); none when the step is 0
        final int downloadIterations = photoDownloadProgressDelay == 0 ? 0 : (int) ((photoDownloadDelay + photoDownloadProgressDelay - 1) / photoDownloadProgressDelay);

        // Example: with a 1000 ms download and a 300 ms step, there are 4 steps. The sleeps are
        // 300, 300, 300 and 100 ms, the last one trimmed by min, and the reported percents are 30,
        // 60, 90 and 100.
        for (int i = 1; i <= downloadIterations; ++i) {
            currentPhotoDownloadProgressDelay = Math.min(photoDownloadDelay - (i - 1) * photoDownloadProgressDelay, photoDownloadProgressDelay);

            if (isProcedureStopped.get()) {
                break;
            }

            try {
                Thread.sleep(currentPhotoDownloadProgressDelay);
            } catch (InterruptedException e) {
                Log.e(TAG, "Could not wait download progress");
            }

            if (isProcedureStopped.get()) {
                break;
            }

            final int iteration = i;

            uiHandler.post(() -> {
                // The setters keep the delay at 0 only when the step is 0, and then no step runs,
                // so this division never sees zero. The fields are read when the lambda runs, so a
                // setter called in between changes the percent.
                int progressPercent1 = (int) (Math.min(photoDownloadProgressDelay * iteration, photoDownloadDelay) * 100 / photoDownloadDelay);
                for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                    wearProcedureDelegate.onPhotoDownloadProgress(wearType, wearPosition, currentIteration, progressPercent1);
                }
            });
        }

        if (isProcedureStopped.get()) {
            return;
        }

        uiHandler.post(() -> {
            for (WearProcedureDelegate wearProcedureDelegate : wearProcedureDelegates) {
                wearProcedureDelegate.onPhotoDownloadCompleted(wearType, wearPosition, currentIteration);
            }
        });
    }

    /**
     * Only waits. The estimation outcome comes entirely from the entry's event and result.
     */
    private void executeWearEstimation() {
        try {
            Thread.sleep(wearEstimationDelay);
        } catch (InterruptedException e) {
            Log.e(TAG, "Could not wait wear estimation");
        }
    }

    @Override
    public void stopWearProcedure() {
        // Acts only while IN_PROGRESS. The running task sees the flag at its next check, so it
        // ends within at most one of the configured sleeps.
        if (getStatus() == ProcedureStatus.IN_PROGRESS) {
            setStatus(ProcedureStatus.STOP_IN_PROGRESS);
            isProcedureStopped.set(true);
            // The running task keeps its own reference for onProcedureCompleted, while later
            // restarts see this fresh object.
            currentWearProcedureIteration = new WearProcedureIteration();
            // Clearing the hold lets the photo wait loop exit at its next wake-up.
            waitFromFirstPhoto = false;
        }
    }

    //endregion

    @Override
    public void setLaserExaminerSocket(BluetoothSocket socket) {
    }
}
