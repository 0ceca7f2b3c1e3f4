package com.velnelin.cloud.industry4.models.devices.measureKit.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

/**
 * Codes run 0 to 5 with no gaps, as do the probe message types in MessageType.
 */
@JsonAdapter(EnumByIntAdapter::class)
enum class ProbeTestType(override val value: Int) : IntegerEnum {
    Oscilloscope(0),
    BatteryProbe(1),
    PressureProbe(2),
    Tnet(3),
    Multimeter(4),
    KVAnalysis(5)
}
