/*
 * Backs a reports screen. It exposes the repository's minimal report list as LiveData and loads
 * one complete report into selectedReport on the IO dispatcher. When asked for that report's PDF,
 * it either hands the existing local path to the registered download delegate or starts a download
 * through ReportPDF. selectReport must finish before getPDFReport or getPDFName can return
 * anything useful, because both read only selectedReport.
 */
package com.velnelin.laserexaminer.app.reports

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.ReportMinimal
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminerlib.web.HttpTexaService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReportsViewModel(application: Application) : AndroidViewModel(application) {

    private val reportRepository: ReportRepository = ReportRepository.getInstance(LeDB.getInstance(application).reportDao())
    /**
     * Can be cleared to null, and getPDFReport passes it on as is, so a download started with no
     * delegate registered reports to no one.
     */
    private var reportDownloadDelegate: ReportPDF.DownloadPDFDelegate? = null
    val allReportsMinimal:LiveData<List<ReportMinimal>> = reportRepository.allReportsMinimal
    var selectedReport: CompleteReport? = null
    var savedQuery = ""

    fun setReportDownloadDelegate(delegate: ReportPDF.DownloadPDFDelegate) {
        this.reportDownloadDelegate = delegate
    }

    fun removeReportDownloadDelegate() {
        this.reportDownloadDelegate = null
    }

    fun deleteReport(context: Context, reportID: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            val report =
                    reportRepository.getReportById(reportID)
            // The PDF is deleted before the database row, because ReportPDF needs the report
            // fetched by id and that fetch happens before the row is removed.
            ReportPDF.deleteReport(context, report)
            reportRepository.deleteReport(reportID)
        }
    }

    interface ReportSelectDelegate {
        fun onReportSelectCompleted()
    }

    fun selectReport(reportId: Long, delegate: ReportSelectDelegate) {
        viewModelScope.launch(Dispatchers.IO) {
            selectedReport = reportRepository.getCompleteReport(reportId)
            // The callback runs on the IO dispatcher thread, not the main thread, so UI work in it
            // must be posted to the main thread.
            delegate.onReportSelectCompleted()
        }
    }

    /**
     * Returns true only when a local PDF already exists and the delegate was notified at once;
     * returns false when a download was started or no report is selected.
     */
    internal fun getPDFReport(context: Context, httpTexaService: HttpTexaService): Boolean {
        if (selectedReport != null) {
            val pdfPath = ReportPDF.getPDFPath(context, selectedReport!!.report)
            if (pdfPath != null) {
                reportDownloadDelegate?.onDownloadPDFCompleted(pdfPath)
            } else {
                //We have to download the pdf
                ReportPDF.downloadReport(context, selectedReport!!, httpTexaService, reportDownloadDelegate)
            }
            return pdfPath != null
        } else {
            Log.e(TAG, "The report is not selected!!")
        }
        return false
    }

    internal fun getPDFName(): String? {
        // Null when no report is selected; otherwise the name is built from the report's licence
        // plate and end date.
        return if (selectedReport != null) {
            ReportPDF.getPDFName(
                    selectedReport!!.report.licencePlate,
                    selectedReport!!.report.endDate)
        } else null
    }

    companion object {
        private val TAG = Companion::class.qualifiedName
    }
}
