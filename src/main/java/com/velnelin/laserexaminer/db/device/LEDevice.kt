/*
 * Room entity holding per-device settings keyed by ssid: iteration counts, starting wear position
 * and direction, angle range, wear limits and an optional firmware version.
 */
package com.velnelin.laserexaminer.db.device

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.velnelin.laserexaminer.utils.WearUtils
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition

@Entity(tableName = "le_device")
data class LEDevice (
    @PrimaryKey @ColumnInfo(name = "ssid") val ssid: String,
    @ColumnInfo(name = "discIterations") var discIterations: Int = 1,
    @ColumnInfo(name = "tyreIterations") var tyreIterations: Int = 1,
    @ColumnInfo(name = "startPosition") var startPosition: WearPosition = WearPosition.FRONT_LEFT,
    @ColumnInfo(name = "isClockwise") var isClockwise : Boolean = true,
    @ColumnInfo(name = "angleRange") var angleRange: Int = 10,
    @ColumnInfo(name = "frontDiscLimit") var frontDiscLimit: Float = WearUtils.DEFAULT_FRONT_DISC_WEAR_LIMIT,
    @ColumnInfo(name = "rearDiscLimit") var rearDiscLimit: Float = WearUtils.DEFAULT_REAR_DISC_WEAR_LIMIT,
    @ColumnInfo(name = "tyreLimit") var tyreLimit: Float = WearUtils.DEFAULT_TYRE_WEAR_LIMIT,
    @ColumnInfo(name = "firmwareVersion") var firmwareVersion: FirmwareVersion? = null
) {
    companion object {
        /**
         * Each read builds a new instance.
         */
        val mockLEDevice: LEDevice
            get() = LEDevice("LSGAT000001", 1, 1)
    }
}
