/*
 * Room result pairing a ReportWear row with every MeasureDB whose wearId equals the wear's id;
 * CompleteReport nests it.
 */
package com.velnelin.laserexaminer.db.report

import androidx.room.Embedded
import androidx.room.Relation

data class CompleteWear(
    @Embedded val reportWear: ReportWear,
    @Relation(
        parentColumn = "id",
        entityColumn = "wearId",
        entity = MeasureDB::class
    )
    val measures: List<MeasureDB>
)
