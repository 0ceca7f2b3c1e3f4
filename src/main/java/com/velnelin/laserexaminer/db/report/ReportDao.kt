/*
 * Room data access for reports, their wear rows and their measures. Insert methods return the new
 * row id, which callers chain as the next level's foreign key. LiveData queries re-emit when the
 * report table changes, and @Transaction queries load a row and its relations in one transaction.
 */
package com.velnelin.laserexaminer.db.report

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.util.Date

@Dao
interface ReportDao {
    /**
     * IGNORE makes a conflicting insert return -1 instead of throwing; otherwise the generated id
     * is returned.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertNewReport(report: Report): Long

    /**
     * ABORT rolls back the statement and throws on a constraint conflict.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertNewReportWear(reportWear: ReportWear): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertNewMeasure(measure: MeasureDB): Long

    /**
     * Aliases endDate as date so the columns map onto ReportMinimal's fields; with no ORDER BY,
     * the row order is unspecified.
     */
    @Query("SELECT re.id, re.licencePlate, re.customer, re.endDate as date  FROM report re")
    fun loadMinimalReports(): LiveData<List<ReportMinimal>>

    @Query("DELETE FROM report WHERE id = :reportID")
    fun deleteReport(reportID: Long)

    @Query(
        "DELETE FROM report"
    )
    fun deleteAllReports()

    /**
     * The report query and the nested wear and measure queries run in one transaction, so the
     * returned tree is consistent.
     */
    @Transaction
    @Query("SELECT * FROM report WHERE id = :reportId")
    fun getCompleteReport(reportId: Long): CompleteReport

    @Transaction
    @Query("SELECT * FROM report WHERE id = :id")
    fun getReportById(id: Long): Report

    @Transaction
    @Query("SELECT * FROM report WHERE id = :id")
    fun getReportLiveById(id: Long): LiveData<Report>

    @Transaction
    @Query(
        "SELECT * FROM report WHERE licencePlate = :licencePlate"
    )
    fun getReportsByLicence(licencePlate: String): LiveData<List<Report>>

    @Transaction
    @Query(
        "SELECT * FROM report WHERE customer = :customer"
    )
    fun getReportsByCustomer(customer: String): LiveData<List<Report>>

    /**
     * Matches the row by primary key id, so the Report passed in must carry its stored id.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateReport(report: Report)

    @Query("SELECT * FROM reportWear where reportId = :reportId")
    fun getReportWears(reportId: Long): List<ReportWear>

    @Query("SELECT * FROM measure where wearId = :reportWearId")
    fun getMeasures(reportWearId: Long): List<MeasureDB>

    /**
     * Inclusive: a report ending exactly at selectedDate is returned.
     */
    @Query("SELECT * FROM report WHERE endDate >= :selectedDate")
    fun getReportsAfterDate(selectedDate: Date): LiveData<List<Report>>

    @Transaction
    @Query("SELECT * FROM reportWear where reportId = :reportId")
    fun getCompleteWears(reportId: Long): List<CompleteWear>

    @Query("SELECT * FROM reportWear where id = :reportWearId")
    fun getReportWear(reportWearId: Long): ReportWear

    @Query("SELECT * FROM measure where id = :measureId")
    fun getMeasure(measureId: Long): MeasureDB
}
