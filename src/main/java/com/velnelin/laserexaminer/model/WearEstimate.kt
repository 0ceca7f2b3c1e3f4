/*
 * Mutable estimate whose wear, status and estimation list start null or empty until set; date
 * stays fixed.
 */
package com.velnelin.laserexaminer.model

import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import java.util.Date

data class WearEstimate(
    var wear: Double? = null,
    var status: FinalWearResponse.Status? = null,
    var estimations: MutableList<WearData> = ArrayList(),
    val date: Date? = null
)
