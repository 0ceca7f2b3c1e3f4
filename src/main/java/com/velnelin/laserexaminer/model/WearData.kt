/*
 * Holds a wear value and its measured points; fromWearResult builds one from a library WearResult
 * by taking its wear and points.
 */
package com.velnelin.laserexaminer.model

import com.velnelin.laserexaminerlib.core.WearResult
import com.velnelin.laserexaminerlib.web.response.Point

data class WearData(
    val wear: Double,
    val points: List<Point> = emptyList()
) {
    companion object {
        fun fromWearResult(wearResult: WearResult): WearData {
            return WearData(wearResult.wear, wearResult.points)
        }
    }
}
