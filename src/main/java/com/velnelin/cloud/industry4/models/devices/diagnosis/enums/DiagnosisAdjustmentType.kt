/*
 * Adjustment kinds whose integer values start at 1, not 0, so Standard is 1 and ADAS is 2; Gson
 * uses EnumByIntAdapter for this type.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class DiagnosisAdjustmentType private constructor(override val value: Int): IntegerEnum {
    Standard(1),
    ADAS(2);
}
