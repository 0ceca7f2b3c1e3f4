/*
 * Two-state flag for system errors, NotFound 0 and FoundErrors 1, carried through IntegerEnum,
 * with Gson handling the type through EnumByIntAdapter.
 */
package com.velnelin.cloud.industry4.models.devices.diagnosis.enums

import com.google.gson.annotations.JsonAdapter
import com.velnelin.cloud.industry4.models.utils.EnumByIntAdapter
import com.velnelin.cloud.industry4.models.utils.IntegerEnum

@JsonAdapter(EnumByIntAdapter::class)
enum class TGSXSystemErrorPresence private constructor(override val value: Int): IntegerEnum {
    NotFound(0),
    FoundErrors(1);
}
