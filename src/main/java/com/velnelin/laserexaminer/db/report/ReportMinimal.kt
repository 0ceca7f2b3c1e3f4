/*
 * Lightweight projection filled by loadMinimalReports for report lists.
 */
package com.velnelin.laserexaminer.db.report

import java.util.Date

data class ReportMinimal(
    val id: Long,
    val licencePlate: String,
    val customer: String?,
    val date: Date
)
