/*
 * Kinds of command a message can carry, each with a fixed number in value; Gson handles the enum
 * through EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class CommandType(override val value:Int) : IntegerEnum{
    Undefined(0),
    DateTimeSync(1),
    CheckFirmwareUpdate(2),
    CheckDatabaseUpdate(3),
    CheckDeviceState(4);

}
