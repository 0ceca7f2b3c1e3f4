/*
 * Gson hands this enum to EnumByIntAdapter, and each activation outcome carries a fixed integer
 * value: Success 0, Failed 1, Canceled 2.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class DiagnosisActivationResult private constructor(override val value: Int): IntegerEnum {
    Success(0),
    Failed(1),
    Canceled(2);
}
