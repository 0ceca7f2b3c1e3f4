package com.velnelin.cloud.industry4.models.base

import android.util.Base64
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPOutputStream

/**
 * Class used to create JSON formatted payload messages for the Cloud.
 *
 * @param T: a specific class for the payload header customized
 *           by each specific Industry 4.0 payload.
 */
internal class Industry4PayloadAdapter<T> : JsonSerializer<T> {
    /**
     * Overridden method which serializes a payload header into a
     * JSON Object, compacting the header data.
     *
     * Payload must be depicting with some specific fields with their
     * attributes in order to respect "Industry 4.0" payload standard.
     * Anyway these fields should correspond to the ones exposed in
     * model classes, so:
     *
     * - dt: Device Type
     * - pt: Payload Type
     * - ty: Message Type
     * - sng: Gateway ID
     * - sn: Serial Number of the Device
     * - v : Payload's Version
     * - ts: Timestamp Date when the payload has been sent by the device
     * - m : Header's data
     *
     * @param deviceHeader: data class object with some aspects upon.
     * @param typeOfSrc: POJO class type exposed.
     * @param context: GSON service for serializing object's properties.
     *
     * @return a valid JSON formatted payload as specified.
     */
    override fun serialize(deviceHeader: T?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

        // Only register this adapter for DevicePayloadHeader values. Any other object fails with
        // ClassCastException, and a null header fails at this cast too.
        val payload = deviceHeader as DevicePayloadHeader
        val jsonPayload = JsonObject()

        // <deviceType>dt</deviceType>
        jsonPayload.add("dt",   context.serialize(payload.deviceType,           String::class.java))
        // <payloadType>pt</payloadType>
        jsonPayload.add("pt",   context.serialize(payload.payloadType,          String::class.java))
        // <messageType>ty</messageType>
        jsonPayload.add("ty",   context.serialize(payload.messageType,          Int::class.java))
        // <gatewayID>sng</gatewayID>
        jsonPayload.add("sng",  context.serialize(payload.gatewayID,            String::class.java))
        // <deviceSerialNumber>sn</deviceSerialNumber>
        jsonPayload.add("sn",   context.serialize(payload.deviceSerialNumber,   String::class.java))
        // <payloadVersion>v</payloadVersion>
        jsonPayload.add("v",    context.serialize(payload.payloadVersion,       String::class.java))
        // <sendDate>ts</sendDate>
        jsonPayload.add("ts",   context.serialize(payload.sendDate,             String::class.java))

        // Message must be gZip compressed to follow payload standard
        // Base64 representation should be obtained as well
        jsonPayload.addProperty("m", Base64Me(gZipCompress(payload.data.toByteArray(StandardCharsets.UTF_8))))

        // Keys come out in the order they were added: dt, pt, ty, sng, sn, v, ts, then m.
        return jsonPayload
    }

    /**
     * Method used to provide a compression of the payload
     * header data before delivering it to the Cloud.
     *
     * @param sourceMessage: UTF-8 bytes of the header data.
     * @return a byte array compressed if success, empty otherwise.
     */
    private fun gZipCompress(sourceMessage: ByteArray): ByteArray {
        // Compression algorithm
        try {
            // The capacity is only a starting size; the buffer grows if the gzip output is larger
            // than the input, which happens for short messages.
            val arrayOutputStream = ByteArrayOutputStream(sourceMessage.size)
            // Instantiating a compressor with a low compression level,
            // favouring speed over size.
            val gzipCompressor = object : GZIPOutputStream(arrayOutputStream) {
                // def is the stream's Deflater. The level is set before any data is written, so
                // all of the payload uses it.
                init {
                    // Valid from 0 to 9, where 9 is best compression but worst speed
                    def.setLevel(1)
                }
            }
            gzipCompressor.write(sourceMessage, 0, sourceMessage.size)
            // close() finishes the deflater and writes the gzip trailer (CRC32 and size). Reading
            // the buffer before this would give a truncated stream.
            gzipCompressor.close()

            val arrayResponse = arrayOutputStream.toByteArray()
            // Closing a ByteArrayOutputStream has no effect; the array is already copied out.
            arrayOutputStream.close()
            return arrayResponse

        } catch (ex: IOException) {
            // The failure is only printed. The payload is still built, with m holding the encoding
            // of an empty buffer.
            ex.printStackTrace()
        }

        // If exception happens, returning an empty buffer
        return ByteArray(0)
    }

    /**
     * Encodes data to Base64 using the NO_WRAP flag,
     * so the result contains no line terminators.
     *
     * @param data: buffer data to be converter to Base64 string.
     * @return a Base64 encoded version of provided data.
     */
    private fun Base64Me(data: ByteArray): String {
        // NO_WRAP keeps the text on one line, so no newlines end up in the JSON value. The output
        // is 4 characters per 3 bytes, rounded up with padding: 10 bytes give 16 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }
}
