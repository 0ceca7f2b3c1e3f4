/*
 * Error statuses mapped to fixed integers, Active 0, Stored 1 and History 2, exposed through
 * IntegerEnum and handled in Gson by EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class DiagnosisErrorStatus private constructor(override val value: Int): IntegerEnum {
    Active(0),
    Stored(1),
    History(2);
}
