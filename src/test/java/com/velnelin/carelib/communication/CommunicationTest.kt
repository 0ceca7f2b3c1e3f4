/*
 * Robolectric tests of Communication against a BluetoothInstrument exposed through
 * InstrumentBluetoothShadow: scanning, connecting and echoing bytes over the handed-on socket,
 * failing when the instrument is off, Bluetooth switched off, a lost connection with reconnection,
 * stopping reconnection, and disconnect. Each test records every status change in statuses and
 * runs the main looper by hand with idle so posted changes get delivered. await polls until a
 * status appears or five seconds pass.
 */
package com.velnelin.carelib.communication

import android.app.Application
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.velnelin.carelib.communication.CommunicationStatus.*
import com.velnelin.carelib.communication.events.DeviceFoundEvent
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.BluetoothInstrument
import standin.InstrumentBluetoothShadow
import standin.InstrumentResponder
import java.io.DataInputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [InstrumentBluetoothShadow::class])
class CommunicationTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Filled by the listener added in setUp in the order changes fire; tests compare the whole
     * list or its tail.
     */
    private val statuses = mutableListOf<CommunicationStatus>()
    private lateinit var instrument: BluetoothInstrument
    private lateinit var communication: Communication

    @Before
    fun setUp() {
        BluetoothInstrument.bluetoothOn()
        // Answers each write with its bytes reversed.
        instrument = BluetoothInstrument("LSG1" + "00042", "00:11:22:33:44:55", object : InstrumentResponder {
            override fun onWrite(data: ByteArray, reply: (ByteArray) -> Unit) = reply(data.reversedArray())
        }).switchOn()
        // As LEModule makes it: a delegate that gives the application, and the LEDeviceFilter.
        communication = Communication(CommunicationDelegate { app }, LEDeviceFilter())
        communication.addPropertyChangeListener {
            // Fails the test if Communication fires any other property through this listener.
            assertEquals(Communication.PROPERTY_STATUS, it.propertyName)
            statuses += it.newValue as CommunicationStatus
        }
    }

    @Test
    fun scanFindsTheInstrumentAndOnlyIt() {
        // A second device with no responder; the assertions expect only the instrument to pass
        // LEDeviceFilter.
        BluetoothInstrument("Headset", "66:77:88:99:AA:BB", null).switchOn()
        val found = mutableListOf<String?>()
        communication.addDeviceDiscoveryListener(object : DeviceDiscoveryListener {
            override fun onDeviceFound(evt: DeviceFoundEvent) {
                found += evt.deviceInfo.name
            }
        })
        communication.startScan()
        idle()
        // The scan is still running after the looper idles; no test stops it.
        assertEquals(SCANNING, communication.status)
        assertEquals(listOf(instrument.name), found)
        assertEquals(listOf(instrument.name), communication.devices.map { it.name })
    }

    @Test
    fun connectHandsOnTheSocketAndKnowsTheDevice() {
        val socket = connected()
        assertEquals(listOf(CONNECTING, CONNECTED), statuses)
        // Reversed bytes show that the socket reaches the responder set in setUp.
        assertArrayEquals(byteArrayOf(3, 2, 1), exchange(socket, byteArrayOf(1, 2, 3)))
        assertEquals(listOf(instrument.name), communication.knownDevices.map { it.name })
    }

    @Test
    fun connectToAnInstrumentThatIsOffFailsThenIdle() {
        instrument.switchOff()
        communication.connect(DeviceInfo(instrument.name, instrument.address))
        // Polls because the connection attempt ends off the calling flow; the failure must show in
        // statuses before the return to IDLE.
        await(IDLE)
        assertEquals(listOf(CONNECTING, CONNECTION_FAILED, IDLE), statuses)
        assertNull(communication.currentDevice)
    }

    @Test
    fun bluetoothOffGivesNoMediumActive() {
        connected()
        // Turning Bluetooth off while connected must give NO_MEDIUM_ACTIVE with no remote; turning
        // it on again gives IDLE, not a reconnection.
        BluetoothInstrument.bluetoothOff()
        idle()
        assertEquals(NO_MEDIUM_ACTIVE, communication.status)
        assertNull(communication.remote)
        BluetoothInstrument.bluetoothOn()
        idle()
        assertEquals(IDLE, communication.status)
    }

    @Test
    fun lostConnectionReconnectsToTheDevice() {
        connected()
        instrument.loseConnection()
        idle()
        await(CONNECTED)
        // Only the last three are checked, since the list also holds CONNECTING and CONNECTED from
        // connected().
        assertEquals(listOf(CONNECTION_LOST, RECONNECTING, CONNECTED), statuses.takeLast(3))
        val socket = communication.remote as BluetoothSocket
        // Uses the socket remote holds now, showing the reconnected link echoes too.
        assertArrayEquals(byteArrayOf(5, 4), exchange(socket, byteArrayOf(4, 5)))
    }

    @Test
    fun stopReconnectInTheReconnectingEventEndsInIdle() {
        connected()
        // As the wear procedure does when the reconnection is aimed at another device.
        communication.addPropertyChangeListener { if (it.newValue == RECONNECTING) communication.stopReconnect() }
        instrument.loseConnection()
        idle()
        // The pause and second idle let anything the stopped reconnection posts arrive before the
        // check.
        Thread.sleep(200)
        idle()
        assertEquals(IDLE, communication.status)
        assertNull(communication.remote)
    }

    @Test
    fun disconnectEndsInIdle() {
        connected()
        statuses.clear()
        communication.disconnect()
        // No idle is needed: all three statuses are in the list when disconnect returns.
        assertEquals(listOf(DISCONNECTING, DISCONNECTED, IDLE), statuses)
        assertNull(communication.remote)
    }

    private fun connected(): BluetoothSocket {
        communication.connect(DeviceInfo(instrument.name, instrument.address))
        await(CONNECTED)
        // Every test that calls this starts from CONNECTED with the socket cast from remote.
        return communication.remote as BluetoothSocket
    }

    private fun exchange(socket: BluetoothSocket, data: ByteArray): ByteArray {
        socket.outputStream.write(data)
        socket.outputStream.flush()
        // readFully blocks until exactly data.size bytes arrive, so the echo must be as long as
        // the write.
        return ByteArray(data.size).also { DataInputStream(socket.inputStream).readFully(it) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(status: CommunicationStatus) {
        val end = System.currentTimeMillis() + 5000
        // Idles between checks so changes posted to the main looper arrive; after five seconds the
        // final assertEquals fails with the status reached.
        while (communication.status != status && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        assertEquals(status, communication.status)
    }
}
