package com.velnelin.laserexaminerlib.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import standin.InstrumentResponder
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/** A connected RFCOMM socket (Robolectric's shadow) whose far end is [instrument]. */
fun connectedSocket(instrument: InstrumentResponder): BluetoothSocket {
    val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    socket.connect()
    val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
    thread(isDaemon = true) {
        val buffer = ByteArray(4096)
        while (true) {
            val n = try { shadow.outputStreamSink.read(buffer) } catch (e: IOException) { Thread.sleep(10); continue }
            if (n < 0) break
            instrument.onWrite(buffer.copyOf(n)) { shadow.inputStreamFeeder.write(it); shadow.inputStreamFeeder.flush() }
        }
    }
    return socket
}

/** Runs the main looper until [done] holds. */
fun awaitMain(timeoutMs: Long = 30000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
