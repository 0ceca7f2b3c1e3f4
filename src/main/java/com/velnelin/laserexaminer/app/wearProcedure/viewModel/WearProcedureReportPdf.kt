/*
 * Builds a report from the vehicle and customer details in the caller's context. It then hands the
 * report to ReportPDF on the main dispatcher, with the estimated wear, notes, HTTP service and
 * download delegate.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.content.Context
import com.velnelin.laserexaminer.utils.ReportPDF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WearProcedureViewModel.downloadReportPdf(licencePlate: String, carMaker: String?, carModel: String?, customerName: String?, km: Int?, context: Context) {
    val report = createReport(licencePlate, carMaker, carModel, customerName, km)

    withContext(Dispatchers.Main) {
        ReportPDF.downloadReport(
            context,
            report,
            wearEstimated,
            notes,
            httpTexaService,
            reportDownloadDelegate
        )
    }
}
