/*
 * Flags a device for update only when its firmware is strictly older than the bundled 1.1060.
 */
package com.velnelin.laserexaminer.utils

import com.velnelin.laserexaminerlib.core.FirmwareVersion

object FirmwareUtils {

    val STORED_FIRMWARE_VERSION = FirmwareVersion.fromString("1.1060")!!

    fun mustUpdateFirmwareDevice(firmwareVersion: FirmwareVersion): Boolean {
        return firmwareVersion < STORED_FIRMWARE_VERSION
    }
}
