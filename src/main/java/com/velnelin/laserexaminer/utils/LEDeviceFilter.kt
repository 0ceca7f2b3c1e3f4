/*
 * Accepts only devices whose name starts with LSG1, and converts between the full advertised name
 * and the short name without that prefix.
 */
package com.velnelin.laserexaminer.utils

import com.velnelin.carelib.communication.DeviceFilter
import com.velnelin.carelib.communication.DeviceInfo

class LEDeviceFilter : DeviceFilter {

    override fun isValidDevice(device: DeviceInfo): Boolean {
        // Devices with no name are rejected.
        return device.name?.startsWith(LE_DEVICE_NAME_PREFIX) ?: false
    }

    companion object {

        private const val LE_DEVICE_NAME_PREFIX = "LSG1"

        fun getDeviceName(completeDeviceName: String?): String? {
            return completeDeviceName?.removePrefix(LE_DEVICE_NAME_PREFIX)
        }

        fun getCompleteDeviceName(deviceName: String?): String? {
            return deviceName?.let { "$LE_DEVICE_NAME_PREFIX$deviceName" }
        }
    }
}
