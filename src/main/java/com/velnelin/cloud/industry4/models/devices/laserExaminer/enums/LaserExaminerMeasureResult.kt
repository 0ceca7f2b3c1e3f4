/*
 * Grades a measurement as bad, warning or good, using integer codes -1, 0 and 1; Gson handles the
 * type through EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.devices.laserExaminer.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class LaserExaminerMeasureResult(override val value: Int) : IntegerEnum {
    Bad(-1),
    Warning(0),
    Good(1)
}
