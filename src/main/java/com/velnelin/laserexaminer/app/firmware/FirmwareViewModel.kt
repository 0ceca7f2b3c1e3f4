/*
 * Runs a firmware upload to one named device and then confirms that the device reconnects with the
 * expected firmware. updateFirmware sends the first .bin asset to the firmware manager. When the
 * Rx subject reports UPLOAD_COMPLETED, the view model raises uploadCompleted, arms a 30-second
 * timer and drops the link. The caller must pass every status change to
 * onCommunicationStatusChanged: IDLE starts a reconnect to the matching known device, CONNECTED
 * re-binds the socket and reads back the version, and failures publish PROCEDURE_ERROR. The status
 * path and the timer task share uploadCompleted and a single Timer, and each cancels that Timer
 * before it runs the version check.
 */
package com.velnelin.laserexaminer.app.firmware

import android.app.Application
import android.bluetooth.BluetoothSocket
import android.content.res.AssetManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.rx.FirmwareUpdateEvent
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.utils.FirmwareUtils
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * deviceName is the short name; it is matched against known devices, expanded into a complete name
 * to check the current link, and used as the repository key.
 */
class FirmwareViewModel(application: Application,
                        private val deviceName: String,
                        private val communication: Communication,
                        private val firmwareManager: FirmwareManager,
                        private val laserExaminerRx: LaserExaminerRx) : AndroidViewModel(application) {
    companion object {
        private val TAG = FirmwareViewModel::class.java.simpleName
    }

    /**
     * Used only to persist the version that the device reports after the procedure.
     */
    private val repository: LEDeviceRepository
    /**
     * Subscription to UPLOAD_COMPLETED events, held so that onCleared can dispose it.
     */
    private var firmwareDisposable: Disposable? = null

    /**
     * Every status branch does nothing until this is set, so connection changes before an upload
     * never start a reconnect or report an error.
     */
    private var uploadCompleted: Boolean = false
    /**
     * Set just before the reconnect request, so the CONNECTED branch only acts on a connection
     * that this view model asked for.
     */
    private var disconnectedAfterUpload: Boolean = false
    /**
     * One Timer shared by the 30-second wait and by every branch that ends the procedure.
     */
    private var reconnectionAfterFirmwareTimer = Timer()

    init {
        this.repository = LEDeviceRepository.getInstance(LeDB.getInstance(application).leDeviceDao())

        (communication.remote as? BluetoothSocket)?.let { firmwareManager.setLaserExaminerSocket(it)}

        // The flag is raised before the timer is armed and the link dropped, because the IDLE
        // branch only reconnects once uploadCompleted is true.
        firmwareDisposable = laserExaminerRx.firmwareEventSubject
                .filter { it == FirmwareUpdateEvent.UPLOAD_COMPLETED }
                .subscribeBy(
                        onComplete = {},
                        onError = {Log.e(TAG, "firmwareEventSubject error: ${it.localizedMessage?:""}")},
                        onNext = {
                            uploadCompleted = true
                            setupReconnectionTimer()
                            communication.disconnect()
                        })
    }

    /**
     * Disposing and cancelling here stops the subject and the timer from publishing events after
     * the view model is gone.
     */
    override fun onCleared() {
        firmwareDisposable?.dispose()
        reconnectionAfterFirmwareTimer.cancel()
    }

    fun onCommunicationStatusChanged() {
        Log.d(TAG,"onCommunicationStatusChanged: ${communication.status}")
        when(communication.status) {
            CommunicationStatus.IDLE -> {
                if(uploadCompleted) {
                    val knownDevices = communication.knownDevices
                    if (knownDevices.isNotEmpty()) {
                        try {
                            // Picks the first known device whose name, passed through
                            // LEDeviceFilter.getDeviceName, equals deviceName; if there is no
                            // match, the procedure fails with PROCEDURE_ERROR.
                            val selected = knownDevices.firstOrNull {
                                (LEDeviceFilter.getDeviceName(it.name)) == deviceName
                            }
                            selected?.let {
                                Log.d(TAG, "Try to connect to device $deviceName")
                                // Set before reconnectToDevices, so a CONNECTED status raised
                                // during that call is already accepted.
                                disconnectedAfterUpload = true
                                communication.reconnectToDevices(listOf(it))
                                laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.RECONNECTING)
                            }
                                    ?: kotlin.run {
                                        Log.e(TAG, "The known device list does not contain this device")
                                        laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                                    }

                        } catch (e: CareLibException) {
                            Log.e(TAG, e.localizedMessage ?: "")
                            laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                        }
                    }
                    else {
                        // Reached only when the known device list is empty, because nothing can be
                        // reconnected.
                        Log.e(TAG, "View model device name is null or the known device list is empty!")
                        laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                    }
                }
            }
            CommunicationStatus.CONNECTION_FAILED, CommunicationStatus.CONNECTION_LOST -> {
                if(uploadCompleted) {
                    // Cancelling here keeps the timer task from publishing a second
                    // PROCEDURE_ERROR later.
                    reconnectionAfterFirmwareTimer.cancel()
                    laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                }
            }
            CommunicationStatus.CONNECTED -> {
                if(uploadCompleted && disconnectedAfterUpload) {

                    // A connection to any device other than the selected one counts as a failure.
                    if(isConnectedToSelectedDevice()) {
                        (communication.remote as? BluetoothSocket)?.let { firmwareManager.setLaserExaminerSocket(it) }
                        reconnectionAfterFirmwareTimer.cancel()
                        checkFirmwareAfterProcedure()
                    }
                    else {
                        reconnectionAfterFirmwareTimer.cancel()
                        laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Compares the current device's name with the complete name that LEDeviceFilter builds from
     * deviceName.
     */
    private fun isConnectedToSelectedDevice() : Boolean {
        return communication.currentDevice?.name == LEDeviceFilter.getCompleteDeviceName(deviceName)
    }

    /**
     * Returns true as soon as the bytes are handed over; the upload's outcome arrives later as
     * UPLOAD_COMPLETED. Returns false when the selected device isn't connected, when firmware
     * holds no .bin file, or when reading throws IOException.
     */
    fun updateFirmware(assetManager : AssetManager): Boolean {
        return if(isConnectedToSelectedDevice()) {
            try {
                // Only the first listed name ending in .bin is used; any others are ignored.
                assetManager.list("firmware")?.firstOrNull { it.endsWith(".bin") }?.let {
                    val input = assetManager.open("firmware/$it")
                    val size = input.available()
                    val byteArray = ByteArray(size)
                    input.read(byteArray)
                    input.close()
                    firmwareManager.executeFirmwareProcedure(byteArray)
                    true }
                        ?: kotlin.run {
                            Log.e(TAG, "Could not find any bin file in firmware asset folder")
                            false
                        }
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        }
        else {
            false
        }
    }

    /**
     * Forwards the stop request to the firmware manager.
     */
    fun stopFirmwareUpdate() {
        firmwareManager.stopFirmwareProcedure()
    }

    private fun checkFirmwareAfterProcedure() {

        // The reply arrives through the delegate.
        firmwareManager.getFirmwareApp(object : FirmwareAppDelegate {
            override fun onFirmwareAppVersion(firmwareVersion: FirmwareVersion?) {

                // Any non-null version is stored on the IO dispatcher, even a mismatched one, so
                // the database records what the device actually runs.
                firmwareVersion?.let { version ->
                    viewModelScope.launch(Dispatchers.IO) {
                        repository.updateFirmwareVersion(deviceName, version)
                    }
                }

                // COMPLETED only on an exact match with FirmwareUtils.STORED_FIRMWARE_VERSION; a
                // null version or a different version gives PROCEDURE_ERROR.
                if(FirmwareUtils.STORED_FIRMWARE_VERSION == firmwareVersion) {
                    laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.COMPLETED)
                }
                else {
                    laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
                }
            }
        })
    }

    // Gives the device 30 seconds to reconnect after the upload
    private fun setupReconnectionTimer() {
        // When the task fires, it runs the version check itself if the selected device is
        // connected, and otherwise reports PROCEDURE_ERROR; the CONNECTED branch cancels the timer
        // first, which stops this task from running.
        reconnectionAfterFirmwareTimer.schedule(timerTask {
            if(isConnectedToSelectedDevice()) {
                Log.d(TAG, "Reconnection timer expired. Connected to selected device")
                if (uploadCompleted) {
                    reconnectionAfterFirmwareTimer.cancel()
                    checkFirmwareAfterProcedure()
                }
            }
            else {
                Log.d(TAG, "Reconnection timer expired. Not connected to selected device")
                laserExaminerRx.firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
            }

        }, 30000)
    }
}
