/*
 * Callbacks the reports adapter fires on a row tap, a long press, or the row's PDF button.
 */
package com.velnelin.laserexaminer.app.reports.list

import com.velnelin.laserexaminer.db.report.ReportMinimal

interface ReportClickListener {
    fun onReportClick(report: ReportMinimal)
    fun onReportLongClick(report: ReportMinimal)
    fun onReportPDFClick(report: ReportMinimal)
}
