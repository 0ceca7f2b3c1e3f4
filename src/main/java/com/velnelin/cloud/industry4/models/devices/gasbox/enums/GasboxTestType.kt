/*
 * Distinguishes a free test (0) from an official test (1); GasboxPayloadMessage stores it under
 * the JSON key tp.
 */
package com.velnelin.cloud.industry4.models.devices.gasbox.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class GasboxTestType(override val value: Int) : IntegerEnum {
    FreeTest(0), OfficialTest(1)
}
