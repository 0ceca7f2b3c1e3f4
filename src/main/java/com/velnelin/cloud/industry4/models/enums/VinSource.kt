/*
 * Origins of a VIN, numbered 0 to 2 in value; Gson delegates this enum to EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class VinSource(override val value:Int) : IntegerEnum {

    ScanVIN(0),
    Diagnosis(1),
    Manual(2);

}
