/*
 * Numeric message subtypes, handled by Gson through EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class MessageType(override val value:Int) : IntegerEnum{
    /**
     * Values repeat, for example 0 for Unknown, eLIGHTDiagnosis and OscilloscopeProbeType, and 1
     * for Diagnosis and BatteryProbeType, so a number alone doesn't identify one constant.
     */
    Unknown(0),
    AdasDiagnosis(2),
    Diagnosis(1),
    DiagnosisTGS3(3),
    DiagnosisTGS2(4),

    //eLIGHT, OpaBox , konforReport are 0
    eLIGHTDiagnosis(0),
    GasBoxDiagnosis(0),
    KonforReport(0),
    LaserExaminerMeasure(1),
    OpaBoxDiagnosis(0),

    //PROBES MEASURE
    OscilloscopeProbeType(0),
    BatteryProbeType(1),
    PressureProbeType(2),
    TnetProbeType(3),
    MultimeterProbeType(4),
    KVAnalysisProbeType(5);
}
