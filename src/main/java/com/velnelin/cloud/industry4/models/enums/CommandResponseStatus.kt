/*
 * Outcome states reported for a command; Gson delegates this enum to EnumByIntAdapter, with
 * Unknown holding 0 and the others 1 to 4.
 */
package com.velnelin.cloud.industry4.models.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class CommandResponseStatus(override val value:Int) : IntegerEnum{
    Unknown(0),
    Accepted(1),
    Expired(2),
    Executed(3),
    NotExecuted(4);

}
