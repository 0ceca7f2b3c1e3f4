// Stand-in for the laser instrument (a device): answers the command frames of the app's Command class
// (laserexaminerlib.core) the way the instrument does. Frame, both ways: A5 5A, command code, 32-bit
// little-endian payload length, payload, XOR checksum of code..payload. It photographs a surface whose
// profile it draws from treadDepthMm / discWearMm, so the measuring server stand-in can compute the wear
// from the photo. Test-side only; the Bluetooth socket stand-in feeds it the bytes the app writes.
package standin

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

class LaserInstrument(val serial: String = "0001234") : InstrumentResponder {

    companion object {
        const val WIDTH = 320
        const val SCALE_X_MM = 0.5
        const val SCALE_Y_MM = 0.05
        const val BLOCK = 16384
        private const val DISC_WINDOW = 68

        // Command codes (CommandEnum in the app).
        const val PING = 0x01; const val GET_NAME = 0x02; const val GET_FW_APP = 0x03
        const val GET_UNLOCK_STATUS = 0x04; const val UNLOCK_DEVICE = 0x05; const val LOCK_DEVICE = 0x06
        const val GET_USB = 0x07; const val GET_AUTO_OFF = 0x08; const val GG_MEAS = 0x09
        const val SET_CAM = 0x10; const val SET_MODE_MEAS = 0x11; const val SET_LASER_POWER = 0x12
        const val SET_PHOTO = 0x13; const val SHOOT_PHOTO = 0x14; const val PHOTO_IS_READY = 0x15
        const val DOWNLOAD_PHOTO = 0x16; const val DOWNLOAD_TAB_XML = 0x17; const val UPLOAD_TAB_XML = 0x18
        const val FEEDBACK_MEAS = 0x19; const val FW_UPLOAD_START = 0x20; const val FW_UPLOAD_BLOCK = 0x21
        const val FW_UPLOAD_END = 0x22; const val RESET_RUN = 0x23; const val NACK = 0x7F
    }

    @Volatile var locked = false
    @Volatile var usbLinked = false
    @Volatile var batteryPerMille = 875
    @Volatile var firmware = 1 to 1060
    @Volatile var treadDepthMm = 6.0
    @Volatile var discWearMm = 0.8
    val autoOffSeconds = 600
    private val switchedOn = System.currentTimeMillis()

    var calibrationXml = "<calibration serial=\"$serial\"><width>$WIDTH</width>" +
        "<scaleX>$SCALE_X_MM</scaleX><scaleY>$SCALE_Y_MM</scaleY></calibration>"
    val feedbacks = mutableListOf<Boolean>()
    var installedFirmware: ByteArray? = null
    /** The version that an uploaded image runs as after the reset (any bytes are taken as firmware). */
    @Volatile var firmwareInImage = 1 to 1060
    private var installPending = false
    private var gain = 0
    private var token = 0
    private var photo: ByteArray? = null
    private var firmwareUpload: ByteArrayOutputStream? = null

    private val pending = ByteArrayOutputStream()

    @Synchronized
    override fun onWrite(data: ByteArray, reply: (ByteArray) -> Unit) {
        pending.write(data)
        while (true) {
            val bytes = pending.toByteArray()
            val start = (0 until bytes.size - 1).firstOrNull { bytes[it] == 0xA5.toByte() && bytes[it + 1] == 0x5A.toByte() }
            if (start == null || bytes.size - start < 8) return
            val length = read32(bytes, start + 3)
            val end = start + 7 + length
            if (bytes.size < end + 1) return
            pending.reset()
            pending.write(bytes, end + 1, bytes.size - end - 1)
            val code = bytes[start + 2].toInt()
            val sum = (start + 2 until end).fold(0) { acc, i -> acc xor bytes[i].toInt() }.toByte()
            val answer = if (sum == bytes[end]) answer(code, bytes.copyOfRange(start + 7, end)) else null
            reply(if (answer == null) frame(NACK, ByteArray(0)) else frame(code, answer))
        }
    }

    /** Reply payload of one command; null refuses it (NACK). */
    private fun answer(code: Int, p: ByteArray): ByteArray? = when (code) {
        PING -> p
        GET_NAME -> serial.toByteArray()
        GET_FW_APP -> int32(firmware.first) + int32(firmware.second)
        GET_UNLOCK_STATUS -> byteArrayOf(if (locked) 0 else 1)
        UNLOCK_DEVICE -> null // no code unlocks the stand-in
        LOCK_DEVICE -> { locked = true; ByteArray(0) }
        GET_USB -> byteArrayOf(if (usbLinked) 1 else 0)
        GET_AUTO_OFF -> {
            val elapsed = ((System.currentTimeMillis() - switchedOn) / 1000).toInt().coerceAtMost(autoOffSeconds)
            int32(elapsed) + int32(autoOffSeconds)
        }
        GG_MEAS -> int32(batteryPerMille)
        SET_CAM -> when (p.getOrNull(0)) {
            0x72.toByte() -> byteArrayOf(gain.toByte())
            0x77.toByte() -> { if (p.size >= 3 && p[1].toInt() == 16) gain = p[2].toInt(); ByteArray(0) }
            else -> ByteArray(0)
        }
        SET_MODE_MEAS, SET_LASER_POWER, SHOOT_PHOTO -> ByteArray(0)
        SET_PHOTO -> if (locked || p.size < 4) null else {
            token = p[0].toInt()
            photo = photograph(p[2].toInt() == DISC_WINDOW, p[3].toInt() * 4)
            ByteArray(0)
        }
        PHOTO_IS_READY -> byteArrayOf(if (usbLinked) 2 else if (photo != null) 1 else 0)
        DOWNLOAD_PHOTO -> photo?.let { image ->
            val address = read32(p, 0)
            val block = if (address >= image.size) ByteArray(0) else image.copyOfRange(address, minOf(image.size, address + BLOCK))
            if (address == 0) byteArrayOf(token.toByte()) + int32(image.size) + int32(block.size) + block
            else if (block.isEmpty()) ByteArray(0) else int32(block.size) + block
        }
        DOWNLOAD_TAB_XML -> calibrationXml.toByteArray().let { byteArrayOf(1) + int32(it.size) + int32(it.size) + it }
        UPLOAD_TAB_XML -> { calibrationXml = String(p); ByteArray(0) }
        FEEDBACK_MEAS -> { feedbacks += p.getOrNull(0)?.toInt() == 1; ByteArray(0) }
        FW_UPLOAD_START -> {
            val ok = usbLinked && !locked
            firmwareUpload = if (ok) ByteArrayOutputStream(read32(p, 0)) else null
            byteArrayOf(if (ok) 1 else 0)
        }
        FW_UPLOAD_BLOCK -> firmwareUpload.let { upload ->
            val ok = upload != null && read32(p, 0) == upload.size()
            if (ok) upload!!.write(p, 4, p.size - 4)
            byteArrayOf(if (ok) 1 else 0)
        }
        FW_UPLOAD_END -> {
            val image = firmwareUpload?.toByteArray()
            val ok = image != null && CRC32().apply { update(image) }.value.toInt() == read32(p, 0)
            if (ok) installedFirmware = image
            installPending = ok
            firmwareUpload = null
            byteArrayOf(if (ok) 1 else 0)
        }
        RESET_RUN -> {
            if (installPending && p.getOrNull(0)?.toInt() == 5) firmware = firmwareInImage
            installPending = false
            ByteArray(0)
        }
        else -> null
    }

    /**
     * A green-channel image, one byte a pixel, WIDTH columns and [rows] rows: the laser line across the
     * surface, higher up where the surface is higher (SCALE_Y_MM a row, SCALE_X_MM a column). A tyre has
     * ribs treadDepthMm above two grooves; a disc has a lip discWearMm above its worn track.
     */
    private fun photograph(disc: Boolean, rows: Int): ByteArray {
        val image = ByteArray(WIDTH * rows) { 20 }
        val base = rows - 40
        for (c in 0 until WIDTH) {
            val band = c * 100 / WIDTH
            val height = if (disc) { if (band in 10..90) 0.0 else discWearMm }
            else { if (band in 20..40 || band in 60..80) 0.0 else treadDepthMm }
            val row = base - Math.round(height / SCALE_Y_MM).toInt()
            for ((dr, level) in listOf(-1 to 160, 0 to 250, 1 to 160)) {
                if (row + dr in 0 until rows) image[(row + dr) * WIDTH + c] = level.toByte()
            }
        }
        return image
    }

    private fun frame(code: Int, payload: ByteArray): ByteArray {
        val body = byteArrayOf(code.toByte()) + int32(payload.size) + payload
        return byteArrayOf(0xA5.toByte(), 0x5A) + body + body.fold(0) { acc, b -> acc xor b.toInt() }.toByte()
    }

    private fun int32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    private fun read32(b: ByteArray, o: Int) =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)
}
