/*
 * A mock variant of the wear procedure view model that drives the connection itself. On creation
 * it replays the status of a live connection, scans when no device is known, or reconnects
 * otherwise, and it connects to each device it finds. Reaching CONNECTED starts or resumes the
 * procedure according to its current status. onCleared tears down the observers, the service and
 * the connection before the base cleanup runs.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel.mock

import android.util.Log
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModelDelegate
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminerlib.web.HttpTexaService

class WearProcedureMockViewModel @Throws(CareLibException::class) constructor(
    application: LEApplication,
    deviceName: String,
    delegate: WearProcedureViewModelDelegate,
    wearProcedureType: WearProcedureType,
    industry4Manager: Industry4Manager,
    laserExaminerRx: LaserExaminerRx,
    communication: Communication,
    httpTexaService: HttpTexaService
) : WearProcedureViewModel(
    application,
    deviceName,
    delegate,
    wearProcedureType,
    industry4Manager,
    laserExaminerRx,
    communication,
    httpTexaService
) {
    companion object {
        val TAG = this::class.qualifiedName
    }

    /**
     * Holds the same object passed to the base constructor. It is declared above init, so it is
     * set before init reads it.
     */
    private var communication: Communication = communication

    init {
        if (communication.isConnected) {
            // Replays the current status so that an existing connection goes through the same
            // start logic as a newly made one.
            onCommunicationStatusChanged(this.communication.status, null)
        } else if (this.communication.knownDevices.isEmpty()) {
            this.communication.startScan()
        } else {
            this.communication.reconnect()
        }
    }

    override fun onDeviceFound(deviceInfo: DeviceInfo) {
        this.communication.connect(deviceInfo)
    }

    override fun onCleared() {
        Log.d(WearProcedureViewModel.TAG, "onCleared")

        disposeObservers()

        stopService()

        // Disconnects a live link or stops a pending reconnect. In any other state the connection
        // is left as it is.
        if (this.communication.isConnected)
            this.communication.disconnect()
        else if (this.communication.status == CommunicationStatus.RECONNECTING)
            this.communication.stopReconnect()

        super.onCleared()
    }

    override fun onCommunicationStatusChanged(
        communicationStatus: CommunicationStatus,
        deviceInfo: DeviceInfo?
    ) {

        // Acts only on the change into CONNECTED, so a repeated CONNECTED event does not set up
        // the service twice. OFF starts the service and switches the status to ON, the two error
        // states restart the step that failed, and other states are left alone.
        if (communicationStatus == CommunicationStatus.CONNECTED && currentCommunicationStatus != CommunicationStatus.CONNECTED) {
            currentCommunicationStatus = CommunicationStatus.CONNECTED
            when (wearProcedureStatus) {
                WearProcedureStatusEnum.OFF -> {
                    setupWearProcedureService()
                    wearProcedureStatus = WearProcedureStatusEnum.ON
                }
                WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR -> restartFromPhotoProcedure()
                WearProcedureStatusEnum.SETUP_ERROR -> restartSetup()
                else -> {/*No action*/
                }
            }
        } else if ((communicationStatus == CommunicationStatus.DISCONNECTED ||
                    communicationStatus == CommunicationStatus.IDLE) && exitProcedure
        )
            // An exit is reported as completed only when the link is disconnected or idle and an
            // exit was requested.
            delegate.onExitWearProcedureCompleted()
    }

    fun stopWaitFirstPhotoForMock() {
        wearProcedureService.stopWaitFirstPhotoForMock()
    }
}
