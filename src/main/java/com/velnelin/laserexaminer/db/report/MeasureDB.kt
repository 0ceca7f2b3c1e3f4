/*
 * Room entity for one measurement under a ReportWear: a wear value, its points and the owning wear
 * id. Deleting the wear row cascades to its measures, and wearId is indexed for those lookups.
 */
package com.velnelin.laserexaminer.db.report

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.CASCADE
import androidx.room.Index
import androidx.room.PrimaryKey
import com.velnelin.laserexaminerlib.web.response.Point

@Entity(
    tableName = "measure",
    foreignKeys = [
        ForeignKey(
            entity = ReportWear::class,
            parentColumns = ["id"],
            childColumns = ["wearId"],
            onDelete = CASCADE,
        )
    ],
    indices = [Index(value = ["wearId"])]
)
data class MeasureDB(
    val wear: Double,
    val points: List<Point>,
    val wearId: Long
) {

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it; 0 lets Room
     * generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L

}
