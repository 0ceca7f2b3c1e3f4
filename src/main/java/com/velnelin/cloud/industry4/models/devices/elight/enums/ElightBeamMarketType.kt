/*
 * Six market variants coded 0 to 5 in declaration order; these explicit numbers, not the ordinals,
 * are what IntegerEnum exposes to EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.devices.elight.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class ElightBeamMarketType(override val value: Int) : IntegerEnum
{
    RightSteeringWheel(0),
    LeftSteeringWheel(1),
    VOL(2),
    VOR(3),
    SAE(4),
    Symmetric(5)
}
