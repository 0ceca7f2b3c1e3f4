/*
 * Singleton wrapper over ReportDao that forwards most calls unchanged and adds one composite
 * insert. That insert turns in-memory wear estimates into report, wear and measure rows. It writes
 * the parent first and feeds each generated id into the next level's rows.
 */
package com.velnelin.laserexaminer.db.report

import android.util.Log
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import java.util.Date

class ReportRepository private constructor(
    private val dao: ReportDao
) {

    /**
     * Obtained once at construction, so every observer of this repository shares the same
     * LiveData.
     */
    val allReportsMinimal = dao.loadMinimalReports()

    fun insert(report: Report) = dao.insertNewReport(report)

    fun removeAllReports() = dao.deleteAllReports()

    fun getReportsByLicence(licence: String) = dao.getReportsByLicence(licence)

    fun getReportsByCustomer(customer: String) = dao.getReportsByCustomer(customer)

    fun deleteReport(reportId: Long) = dao.deleteReport(reportId)

    fun getReportLiveById(reportId: Long) = dao.getReportLiveById(reportId)

    fun getReportById(reportId: Long) = dao.getReportById(reportId)

    fun getCompleteReport(reportId: Long) = dao.getCompleteReport(reportId)

    fun getCompleteWearsById(reportId: Long) = dao.getCompleteWears(reportId)
    fun updateReportById(report: Report) = dao.updateReport(report)

    fun insertNewReport(
        report: Report,
        wearMap: LinkedHashMap<WearEstimateReference, WearEstimate>,
        notes: HashMap<WearEstimateReference, String?>
    ): Long {
        // Parent first: its generated id becomes the reportId of every wear row below.
        val insertedReportId = dao.insertNewReport(report)
        // LinkedHashMap keeps insertion order, so wear rows get ascending ids in that order.
        for (ref in wearMap.keys) {
            val estimate = wearMap[ref]!!
            // A ref with no note entry yields a null note.
            val note = notes[ref]
            // Missing estimate fields fall back to 0.0 wear, DANGER status and the current time.
            val reportWear = ReportWear(
                position = ref.position,
                type = ref.wearType,
                wear = estimate.wear ?: 0.0,
                status = estimate.status ?: FinalWearResponse.Status.DANGER, date = estimate.date
                    ?: Date(), reportId = insertedReportId, note = note
            )
            val insertedWearId = dao.insertNewReportWear(reportWear)
            //measurements
            estimate.estimations.forEach {
                val measureDB = MeasureDB(
                    wearId = insertedWearId,
                    wear = it.wear,
                    points = it.points,
                )
                dao.insertNewMeasure(measureDB)
            }
        }

        return insertedReportId
    }

    companion object {

        @Volatile
        private var instance: ReportRepository? = null
        private val TAG = this::class.qualifiedName

        fun getInstance(dao: ReportDao): ReportRepository {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                // Later calls return the first instance even when they pass a different dao.
                instance ?: ReportRepository(dao).also {
                    Log.d(TAG, "Created ReportRepository instance")
                    instance = it
                }
            }
        }

    }
}
