/*
 * Room entity for the report_wear table. Each row holds one wear reading (position, type, value,
 * status, test date and an optional note) and links to a report through reportId.
 */
package com.velnelin.laserexaminer.db.report

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

import java.util.Date

@Entity(tableName = "report_wear")
data class ReportWear(
    @ColumnInfo(name = "wear_position")
    val position: WearPosition,
    @ColumnInfo(name ="wear_type")
    val type: WearType,
    @ColumnInfo(name ="wear")
    val wear: Double,
    @ColumnInfo(name ="status")
    val status: FinalWearResponse.Status,
    @ColumnInfo(name ="date_test")
    val date: Date,
    @ColumnInfo(name ="report_id")
    val reportId: Long,
    @ColumnInfo(name ="note")
    val note: String?
) {
    /**
     * Left at 0 until insert, when Room assigns the row id. It is declared outside the
     * constructor, so it plays no part in data class equality or copy.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
