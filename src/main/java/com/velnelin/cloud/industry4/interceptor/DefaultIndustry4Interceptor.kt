package com.velnelin.cloud.industry4.interceptor

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.velnelin.cloud.core.mqttclient.MessageInterceptor
import java.nio.charset.StandardCharsets
import java.util.Date

class DefaultIndustry4Interceptor : MessageInterceptor {
    // Internal values.
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    override fun updateMessage(originalMessage: ByteArray): ByteArray {
        // Decoded with the default charset, while the result is written as UTF-8.
        val jsonString = String(originalMessage)
        // The message must contain the "ts" key to update its value.
        if (jsonString.contains("ts")) {
            val payloadObject = try {
                gson.fromJson(jsonString, JsonElement::class.java)
            } catch (e: JsonParseException) {
                null
            }
            if (payloadObject != null && payloadObject.isJsonObject && payloadObject.asJsonObject.has("ts")) {
                // Overwrite the existing "ts" value with the current time.
                payloadObject.asJsonObject.addProperty("ts", Date().getTime())
                // Prepare the message to be updated.
                return payloadObject.toString().toByteArray(StandardCharsets.UTF_8)
            }
        }
        // If the message is not a JSON object with a "ts" key, returns the original message.
        return originalMessage
    }
}
