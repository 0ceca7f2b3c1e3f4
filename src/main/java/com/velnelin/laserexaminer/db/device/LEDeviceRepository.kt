/*
 * Singleton over LEDeviceDao that passes each call straight through. The device-list LiveData is
 * created once, when the instance is built.
 */
package com.velnelin.laserexaminer.db.device

import android.util.Log
import com.velnelin.laserexaminerlib.core.FirmwareVersion

class LEDeviceRepository private constructor(private val dao: LEDeviceDao) {

    val allDevices = dao.loadDevices()

    fun insertNewDevice(device: LEDevice) {
        // A duplicate ssid makes this insert throw, since ssid is the primary key.
        dao.insertLEDevice(device)
    }

    fun getDeviceBySSID(ssid: String): LEDevice? {
        return dao.getDevice(ssid)
    }

    fun updateDevice(device: LEDevice) {
        dao.updateDevice(device)
    }

    fun getDevice(ssid: String) {
        dao.getDevice(ssid)
    }

    fun getFirmwareVersion(ssid: String): FirmwareVersion? {
        return dao.getFirmwareVersion(ssid)
    }

    fun updateFirmwareVersion(ssid: String, firmwareVersion: FirmwareVersion) {
        // Changes only the firmware column; a missing ssid updates nothing.
        dao.updateFirmwareVersion(ssid, firmwareVersion)
    }
    companion object {

        private val TAG = this::class.qualifiedName

        @Volatile
        private var instance: LEDeviceRepository? = null

        fun getInstance(dao: LEDeviceDao): LEDeviceRepository {
            // The check is repeated under the lock so two racing threads cannot both build an
            // instance. Once an instance is set, later dao arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: LEDeviceRepository(dao)
                    .also {
                        Log.d(TAG, "Created LEDeviceRepository instance")
                        instance = it
                    }
            }
        }
    }
}
