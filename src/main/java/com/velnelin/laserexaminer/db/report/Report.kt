/*
 * Room entity for one inspection report: vehicle and customer details, a date range, the procedure
 * type and wear limits that default to WearUtils constants when not given. Rows reference a
 * company through an indexed companyId foreign key, which is set to its default when that company
 * is deleted.
 */
package com.velnelin.laserexaminer.db.report

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.ForeignKey.SET_DEFAULT
import androidx.room.Index
import androidx.room.PrimaryKey
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.WearUtils
import java.util.Date

@Entity(
    tableName = "report",
    foreignKeys = [
        ForeignKey(
            entity = Company::class,
            parentColumns = ["id"],
            childColumns = ["companyId"],
            onDelete = SET_DEFAULT,
        )
    ],
    indices = [Index(value = ["companyId"])]
)
data class Report(
    val licencePlate: String,
    val customer: String?,
    val carMaker: String?,
    val carModel: String?,
    val km: Int?,
    var startDate: Date,
    val endDate: Date,
    val wearProcedureType: WearProcedureType,
    val frontDiscLimit: Float = WearUtils.DEFAULT_FRONT_DISC_WEAR_LIMIT,
    val rearDiscLimit: Float = WearUtils.DEFAULT_REAR_DISC_WEAR_LIMIT,
    val tireLimit: Float = WearUtils.DEFAULT_TYRE_WEAR_LIMIT,
    val deviceSSID: String?,
    val company: Company? = null,
) {

    /**
     * Outside the constructor, so data-class equality and copy skip it; 0 makes Room assign a new
     * key on insert, and ReportRepository links child wear rows to the returned value.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

}
