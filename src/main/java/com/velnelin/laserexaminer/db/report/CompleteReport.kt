/*
 * Room result pairing a report row with each ReportWear whose reportId matches its id, each
 * expanded with its measures.
 */
package com.velnelin.laserexaminer.db.report

import androidx.room.Embedded
import androidx.room.Relation

data class CompleteReport(
    @Embedded val report: Report,
    @Relation(
        parentColumn = "id",
        entityColumn = "reportId",
        entity = ReportWear::class
    )
    val wearData: List<CompleteWear>
)
