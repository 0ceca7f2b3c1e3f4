/*
 * Supplies FirmwareViewModel to a ViewModelProvider with the device name, communication link,
 * firmware manager and LaserExaminerRx held by the factory. create ignores modelClass and casts
 * without a check, so the factory must only be used to request FirmwareViewModel.
 */
package com.velnelin.laserexaminer.app.firmware

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminerlib.core.FirmwareManager

class FirmwareViewModelFactory (
        private val application: LEApplication,
        private val deviceName: String,
        private val communication: Communication,
        private val firmwareManager: FirmwareManager,
        private val laserExaminerRx: LaserExaminerRx) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FirmwareViewModel(application, deviceName, communication, firmwareManager, laserExaminerRx) as T
    }

}
