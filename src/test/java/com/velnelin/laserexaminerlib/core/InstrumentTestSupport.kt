/*
 * Helpers shared by the instrument tests: connectedSocket powers a BluetoothInstrument wrapping
 * the given LaserInstrument and connects to it through the app's Communication and LEDeviceFilter,
 * and awaitMain runs the main looper until a condition holds.
 */
package com.velnelin.laserexaminerlib.core

import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationDelegate
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BluetoothInstrument
import standin.LaserInstrument

/** Switches [instrument] on, connects to it as the app does (Communication) and gives the app's socket. */
fun connectedSocket(instrument: LaserInstrument): BluetoothSocket {
    BluetoothInstrument.bluetoothOn()
    val device = BluetoothInstrument("LSG1" + instrument.serial, "00:11:22:33:44:55", instrument).switchOn()
    val app = RuntimeEnvironment.getApplication()
    val communication = Communication(CommunicationDelegate { app }, LEDeviceFilter())
    communication.connect(DeviceInfo(device.name, device.address))
    // Status is polled with the main looper running, up to the default 30 s, before remote is read
    // as a BluetoothSocket.
    awaitMain { communication.status == CommunicationStatus.CONNECTED }
    return communication.remote as BluetoothSocket
}

/** Runs the main looper until [done] holds. */
fun awaitMain(timeoutMs: Long = 30000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // check throws with the message timed out once the deadline passes; done is tested first,
        // so a condition already true returns at once.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
