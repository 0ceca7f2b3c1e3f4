/*
 * Room queries on the le_device table keyed by ssid, including a pair that touches only the
 * firmware version column.
 */
package com.velnelin.laserexaminer.db.device

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.velnelin.laserexaminerlib.core.FirmwareVersion

@Dao
interface LEDeviceDao {

    @Insert
    fun insertLEDevice(device: LEDevice)

    @Query("SELECT * FROM le_device WHERE ssid = :ssid")
    fun getDevice(ssid: String) : LEDevice?

    @Update
    fun updateDevice(device: LEDevice)

    /**
     * Sorted by ssid; the LiveData emits a new list whenever the table changes.
     */
    @Query("SELECT * from le_device ORDER BY ssid")
    fun loadDevices() : LiveData<List<LEDevice>>

    /**
     * Returns null both for an unknown ssid and for a stored null version.
     */
    @Query("SELECT firmwareVersion FROM le_device WHERE ssid = :ssid")
    fun getFirmwareVersion(ssid: String): FirmwareVersion?

    @Query("UPDATE le_device SET firmwareVersion = :firmwareVersion WHERE ssid = :ssid")
    fun updateFirmwareVersion(ssid: String, firmwareVersion: FirmwareVersion)
}
