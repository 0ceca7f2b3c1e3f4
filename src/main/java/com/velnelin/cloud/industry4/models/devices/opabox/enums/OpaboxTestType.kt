/*
 * Distinguishes free from official test runs; Gson delegates this enum to EnumByIntAdapter, and
 * each constant carries its number in value.
 */
package com.velnelin.cloud.industry4.models.devices.opabox.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class OpaboxTestType(override val value:Int) : IntegerEnum{
    FreeTest(0),
    OfficialTest(1);
}
