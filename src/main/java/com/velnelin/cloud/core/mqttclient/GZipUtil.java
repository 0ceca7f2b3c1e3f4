/*
 * Compresses byte or string payloads with gzip at the fastest level and decompresses gzip data
 * back into a UTF-8 string. compressMQTTMessage puts two zero bytes in front of the compressed
 * data. Failures are logged; the compress methods then return an empty array and decompress
 * returns null.
 */
package com.velnelin.cloud.core.mqttclient;

import com.velnelin.cloud.core.TexaCloudConstants;
import com.velnelin.cloud.core.logging.TexaCloudLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {
    /***
     * Compress string and add prefix 00
     */
    public static byte[] compressMQTTMessage(String originMessage) {
        // The string is turned into bytes with the platform default charset.
        return compressMQTTMessage(originMessage.getBytes());
    }

    static byte[] compressMQTTMessage(byte[] originMessage) {
        byte[] isNotCompressed = {0x00, 0x00};
        byte[] compressedMessage = compress(originMessage);
        // compress returns an empty array only after an IOException, so an empty result means
        // compression failed; for example, 20 compressed bytes give a 22-byte message.
        if (compressedMessage.length > 0) {
            byte[] msg = new byte[compressedMessage.length + isNotCompressed.length];
            System.arraycopy(isNotCompressed, 0, msg, 0, isNotCompressed.length);
            System.arraycopy(compressedMessage, 0, msg, isNotCompressed.length, compressedMessage.length);
            return msg;
        } else {
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_API, "GZip message is empty");
            return new byte[]{};
        }
    }

    public static byte[] compress(String data) {
        return compress(data.getBytes());
    }

    /**
     * Compress a byte string using gzip universal method
     */
    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream byteStream =
                    new ByteArrayOutputStream(data.length);
            try {
                GZIPOutputStream zipStream =
                    new GZIPOutputStream(byteStream) {
                        {
                            // An instance initializer of an anonymous subclass reaches the
                            // protected deflater field def and sets level 1, the fastest setting,
                            // before any data is written.
                            def.setLevel(getCompressionLevel());
                        }
                    };
                try {
                    zipStream.write(data);
                } finally {
                    // Closing the gzip stream finishes compression and writes the trailer, so
                    // toByteArray below must run after it to get complete output.
                    zipStream.close();
                }
            } finally {
                // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
                // afterwards.
                byteStream.close();
            }

            byte[] zipBytes = byteStream.toByteArray();
            return zipBytes;
        } catch (IOException e) {
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_API, e, "Error while decompressing GZip");
            return new byte[]{};
        }
    }

    private static int getCompressionLevel() {
        return 1;
    }

    /**
     * Decompress a byte string, universal method
     *
     */
    public static String decompress(byte[] originMessage) {
        // The input is read from its first byte as a gzip stream, so output from
        // compressMQTTMessage needs its two leading bytes removed before this call.
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(originMessage);
            // 32-byte buffers keep memory use small, at the cost of more read calls.
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteStream, 32);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[32];
            int len;

            while ((len = gzipInputStream.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
            gzipInputStream.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            TexaCloudLog.e(TexaCloudConstants.TIMBER_SECTION_API, e, "Error while decompressing GZip");
            // Returns null on any read or format error, so callers must check the result.
            return null;
        }
    }
}
