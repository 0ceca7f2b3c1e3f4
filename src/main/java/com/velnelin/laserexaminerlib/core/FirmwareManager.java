/*
 * Runs firmware uploads and version reads for the instrument on one background thread and reports
 * back on the main looper. executeFirmwareProcedure queues upload on the single-thread executor,
 * which checks the lock and USB state, sends FW_UPLOAD_START, the blocks and FW_UPLOAD_END through
 * one FirmwareCommand, then a reset. The volatile status is shared between that thread and
 * callers: IN_PROGRESS while a procedure runs, STOP_IN_PROGRESS after stopFirmwareProcedure, and
 * READY again when the task ends. setLaserExaminerSocket must be called first, and each command
 * takes its streams from that socket when it runs.
 */
package com.velnelin.laserexaminerlib.core;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate;
import com.velnelin.laserexaminerlib.core.delegate.FirmwareProcedureDelegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads a firmware image to the instrument over its Bluetooth socket. The instrument must be
 * unlocked and on its USB cable; the image goes in blocks of FirmwareCommand.BLOCK_SIZE, then the
 * instrument is reset to run it. Delegates are called on the main thread.
 */
public class FirmwareManager {

    private static final String TAG = FirmwareManager.class.getSimpleName();

    /**
     * Read on the main looper by each notification that notifyDelegates posts.
     */
    protected ArrayList<FirmwareProcedureDelegate> firmwareDelegates = new ArrayList<>();

    /**
     * Volatile because the executor thread writes it while callers read it in getStatus and
     * stopFirmwareProcedure.
     */
    protected volatile ProcedureStatus status = ProcedureStatus.READY;

    private BluetoothSocket laserExaminerSocket;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so a procedure and a version read queued together run one after the other on the
     * socket, never at the same time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public FirmwareManager() {
    }

    public void setLaserExaminerSocket(BluetoothSocket laserExaminerSocket) {
        this.laserExaminerSocket = laserExaminerSocket;
    }

    public ProcedureStatus getStatus() {
        return status;
    }

    public void addFirmwareProcedureDelegate(FirmwareProcedureDelegate delegate) {
        firmwareDelegates.add(delegate);
    }

    public void removeFirmwareProcedureDelegate(FirmwareProcedureDelegate delegate) {
        firmwareDelegates.remove(delegate);
    }

    /**
     * Reads the application firmware version; null when the device does not answer.
     */
    public void getFirmwareApp(FirmwareAppDelegate delegate) {
        // Without a socket the delegate is called at once on the calling thread, not posted to the
        // main looper.
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            delegate.onFirmwareAppVersion(null);
            return;
        }
        executorService.execute(() -> {
            FirmwareVersion version = null;
            try {
                version = new FirmwareCommand(laserExaminerSocket.getInputStream(), laserExaminerSocket.getOutputStream())
                        .getFirmwareApp().getValue();
            } catch (IOException e) {
                Log.e(TAG, "Could not get device stream");
            }
            // Copied to an effectively final local so the posted lambda can capture it; null when
            // the streams could not be opened or the command failed.
            FirmwareVersion result = version;
            mainHandler.post(() -> delegate.onFirmwareAppVersion(result));
        });
    }

    public void executeFirmwareProcedure(byte[] firmwareBin) {
        if (laserExaminerSocket == null) {
            Log.e(TAG, "The bluetooth socket is not set");
            notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
            return;
        }
        // Status changes only inside the task, so getStatus still reports READY while the task
        // waits in the queue.
        executorService.execute(() -> {
            status = ProcedureStatus.IN_PROGRESS;
            try {
                upload(firmwareBin);
            } catch (IOException e) {
                Log.e(TAG, "Could not get device stream");
                notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
            }
            // Reached after every return from upload, including a stop, so a later procedure
            // starts from READY.
            status = ProcedureStatus.READY;
        });
    }

    /**
     * Stops a running upload after the block in flight; no completion is reported.
     */
    public void stopFirmwareProcedure() {
        // Only a running procedure can be stopped; in READY the call does nothing.
        if (status == ProcedureStatus.IN_PROGRESS) {
            status = ProcedureStatus.STOP_IN_PROGRESS;
        }
    }

    private void upload(byte[] image) throws IOException {
        LockCommand lockCommand = new LockCommand(laserExaminerSocket.getInputStream(), laserExaminerSocket.getOutputStream());
        // A null value means the command failed and is reported as an error; false means the
        // device answered that it is locked.
        Boolean unlocked = lockCommand.getUnlockStatus().getValue();
        if (unlocked == null) {
            notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
            return;
        }
        if (!unlocked) {
            notifyDelegates(FirmwareProcedureDelegate::onDeviceLocked);
            return;
        }

        UsbLinkedCommand usbLinkedCommand = new UsbLinkedCommand(laserExaminerSocket.getInputStream(), laserExaminerSocket.getOutputStream());
        Boolean usbLinked = usbLinkedCommand.getUsbLinkedStatus().getValue();
        if (usbLinked == null) {
            notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
            return;
        }
        if (!usbLinked) {
            notifyDelegates(FirmwareProcedureDelegate::onUsbNotLinked);
            return;
        }

        FirmwareCommand firmwareCommand = new FirmwareCommand(laserExaminerSocket.getInputStream(), laserExaminerSocket.getOutputStream());
        // The image length goes as the 32-bit size; from here on the upload ends at the first
        // refusal or failed exchange.
        if (!firmwareCommand.startUpload(image.length)) {
            notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
            return;
        }
        notifyDelegates(FirmwareProcedureDelegate::onUploadStarted);

        int lastProgress = -1;
        // Addresses step by BLOCK_SIZE: for a 2500-byte image they are 0, 1024 and 2048, and
        // uploadBlock trims the last block to 452 bytes.
        for (int address = 0; address < image.length; address += FirmwareCommand.BLOCK_SIZE) {
            // Checked before each block, so a stop during a block takes effect after it; no
            // delegate is told.
            if (status == ProcedureStatus.STOP_IN_PROGRESS) {
                return;
            }
            if (!firmwareCommand.uploadBlock(image, address)) {
                notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
                return;
            }
            // Percent of bytes sent so far, multiplied in long so large images cannot overflow;
            // for 2500 bytes the three blocks give 40, 81 and 100.
            int progress = (int) (Math.min(address + FirmwareCommand.BLOCK_SIZE, image.length) * 100L / image.length);
            // Posts only when the whole percent changes, so many blocks of a large image do not
            // post equal values.
            if (progress != lastProgress) {
                lastProgress = progress;
                notifyDelegates(delegate -> delegate.onUploadProgress(progress));
            }
        }

        ResetCommand resetCommand = new ResetCommand(laserExaminerSocket.getInputStream(), laserExaminerSocket.getOutputStream());
        // The CRC-32 goes first, and by short-circuit the reset is sent only when the instrument
        // accepted it.
        if (firmwareCommand.endUpload(image) && resetCommand.resetAfterFirmwareUpdate()) {
            notifyDelegates(FirmwareProcedureDelegate::onUploadCompleted);
        } else {
            notifyDelegates(FirmwareProcedureDelegate::onProcedureError);
        }
    }

    private interface DelegateCall {
        void call(FirmwareProcedureDelegate delegate);
    }

    private void notifyDelegates(DelegateCall call) {
        // The list is walked on the main looper when the post runs, so it reaches the delegates
        // registered at that moment.
        mainHandler.post(() -> {
            for (FirmwareProcedureDelegate delegate : firmwareDelegates) {
                call.call(delegate);
            }
        });
    }
}
