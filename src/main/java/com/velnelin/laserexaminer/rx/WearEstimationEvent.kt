/*
 * A single wear-measurement notification; type, position and index are null when the event has
 * none, as for PROCEDURE_STOPPED.
 */
package com.velnelin.laserexaminer.rx

import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType

data class WearEstimationEvent(
    val event: WearEstimationEventEnum,
    val wearType: WearType?,
    val position: WearPosition?,
    val index: Int?
)
