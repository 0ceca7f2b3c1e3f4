/*
 * Lists the outcomes a beam command can end with, each tied to a fixed integer exposed through
 * IntegerEnum for Gson's EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.devices.elight.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class ElightBeamCommandResult(override val value: Int) : IntegerEnum
{
    Success(0),
    Failed(1),
    Canceled(2)
}
