/*
 * Lamp technologies coded 0 to 7 through IntegerEnum; None is code 3, mid-range, and renumbering
 * any constant changes which type an integer means.
 */
package com.velnelin.cloud.industry4.models.devices.elight.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class ElightBeamType(override val value: Int) : IntegerEnum
{
    Halogen(0),
    LED(1),
    Xenon(2),
    None(3),
    MatrixV1(4),
    MatrixV2(5),
    ILS(6),
    DLA(7)
}
