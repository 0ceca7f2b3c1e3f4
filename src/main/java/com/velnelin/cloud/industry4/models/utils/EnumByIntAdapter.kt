/*
 * Converts enums that implement IntegerEnum to and from their integer value for Gson.
 * Serialization writes the value as a JSON number, and deserialization maps the number back
 * through a lookup table that is built once and cached.
 */
package com.velnelin.cloud.industry4.models.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class EnumByIntAdapter<T> : JsonDeserializer<T>, JsonSerializer<T> where T: Enum<T>, T: IntegerEnum {

    // Lazily built lookup from the integer value to the enum constant
    private var values: Map<Int, T>? = null

    override fun deserialize(
        json: JsonElement,
        type: Type,
        context: JsonDeserializationContext
    ): T? {
        // The table is built on the first call from the type's constants, keyed by value. If two
        // constants share a value, associateBy keeps the later one: two constants with value 3
        // both map 3 to the second.
        val values = this.values ?: (type as Class<T>).enumConstants!!.associateBy { it.value }
            .also { this.values = it }
        // An integer with no matching constant gives null.
        return values[json.asInt]
    }

    override fun serialize(
        src: T,
        type: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return JsonPrimitive(src.value)
    }



}
