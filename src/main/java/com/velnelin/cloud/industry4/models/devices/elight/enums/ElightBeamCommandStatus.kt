/*
 * Two-state status with Off as 0 and On as 1; Gson hands it to EnumByIntAdapter instead of its
 * default enum handling.
 */
package com.velnelin.cloud.industry4.models.devices.elight.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class ElightBeamCommandStatus(override val value: Int) : IntegerEnum
{
    Off(0),
    On(1)
}
