/*
 * Handles the firmware version reported by the device. On an IO coroutine in the view model scope,
 * it saves a changed version on the view model and in the device database. It then either signals
 * that a firmware update is needed or starts the procedure. A null version skips the database work
 * and starts the procedure at once.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.utils.FirmwareUtils
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CheckFirmwareDelegate(private val viewModel: WearProcedureViewModel) : FirmwareAppDelegate {
    override fun onFirmwareAppVersion(version: FirmwareVersion?) {
        val application =  viewModel.getApplication<LEApplication>()

        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val leDeviceRepository = LEDeviceRepository.getInstance(LeDB.getInstance(application).leDeviceDao())

            version?.let {
                // The check comes first so the database is written only when the reported version
                // differs from the cached one.
                if (viewModel.deviceFirmwareVersion != it) {
                    Log.d(WearProcedureViewModel.TAG, "DB Update: the firmware version of ${viewModel.deviceName} is $it")
                    viewModel.deviceFirmwareVersion = it
                    leDeviceRepository.updateFirmwareVersion(viewModel.deviceName, it)
                }

                if (FirmwareUtils.mustUpdateFirmwareDevice(it)) {
                    viewModel.delegate.onFirmwareAvailable()
                } else {
                    viewModel.startProcedure()
                }
            } ?: viewModel.startProcedure()
        }
    }
}
