/*
 * Holds the device list for the settings screens and a separate copy of one selected device, which
 * saveDeviceSettings writes back. The list is LiveData exposed straight from the repository set up
 * in init. selectDevice must come before saving, because saving does nothing while nothing is
 * selected. Writes run on the IO dispatcher in viewModelScope, off the main thread.
 */
package com.velnelin.laserexaminer.app.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceSettingsViewModel(application: Application) : AndroidViewModel(application) {

    // Selected device
    var selectedDevice: LEDevice? = null
        /**
         * Only selectDevice can set this.
         */
        private set

    // List of devices
    internal val leDeviceRepository: LEDeviceRepository
    val devices: LiveData<List<LEDevice>>

    init {

        val leDB = LeDB.getInstance(application)

        // App DB set up.
        leDeviceRepository = LEDeviceRepository.getInstance(leDB.leDeviceDao())
        devices = leDeviceRepository.allDevices

    }

    fun selectDevice(device: LEDevice) {
        // Get a copy of the selected device.
        selectedDevice = LEDevice(
            device.ssid,
            device.discIterations,
            device.tyreIterations,
            device.startPosition,
            device.isClockwise,
            device.angleRange,
            device.frontDiscLimit,
            device.rearDiscLimit,
            device.tyreLimit,
            device.firmwareVersion
        )
    }

    fun saveDeviceSettings() {
        // Update the device to the latest version in the database.
        selectedDevice?.let {
            viewModelScope.launch(Dispatchers.IO) {
                leDeviceRepository.updateDevice(it)
            }
        }
    }
}
