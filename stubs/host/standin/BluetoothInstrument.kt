// Stand-in instrument, Bluetooth side, for runs under Robolectric: a device (LSG1<serial>) that discovery
// finds and whose RFCOMM socket (ShadowBluetoothSocket's streams) carries the bytes between the app and an
// InstrumentResponder (replies are written on the stand-in's own thread: call reply within onWrite). Also
// turns Bluetooth off and on and drops the link. Test-side only; the app never sees it.
// Robolectric's Bluetooth starts off: BluetoothInstrument.bluetoothOn() turns it on. Discovery needs
// InstrumentBluetoothShadow among the run's shadows: @Config(shadows = [InstrumentBluetoothShadow::class]).
package standin

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/** Every startDiscovery reports the stand-in devices that are switched on (ACTION_FOUND). */
@Implements(BluetoothAdapter::class)
class InstrumentBluetoothShadow : ShadowBluetoothAdapter() {
    @Implementation
    override fun startDiscovery(): Boolean {
        val started = super.startDiscovery()
        if (started) BluetoothInstrument.switchedOn().forEach { it.announce() }
        return started
    }
}

/**
 * A Bluetooth device named [name] at [address]. With a [responder] it is the instrument: what the app
 * writes to its socket goes to the responder, whose replies feed the app's input stream. Robolectric
 * hands one socket to every createRfcommSocketToServiceRecord until ShadowBluetoothDevice.reset(), so
 * the instrument makes that socket itself and makes a new one whenever the app closes it.
 */
class BluetoothInstrument(val name: String, val address: String, private val responder: InstrumentResponder?) {

    private val app: Application = RuntimeEnvironment.getApplication()
    val device: BluetoothDevice = adapter().getRemoteDevice(address)

    @Volatile private var pumpThread: Thread? = null
    @Volatile private var socket: BluetoothSocket? = null

    fun switchOn(): BluetoothInstrument {
        shadowOf(device).setName(name)
        synchronized(devices) { devices += this }
        if (responder != null) {
            renewSocket(socket)
            val pump = thread(start = false, isDaemon = true, name = "standin-$name") { pump() }
            pumpThread = pump
            pump.start()
        }
        return this
    }

    /** Off: the link drops and the socket that the app gets next refuses to connect. */
    fun switchOff() {
        pumpThread = null
        synchronized(devices) { devices -= this }
        synchronized(this) { socket?.let { close(it) } }
        linkDown()
    }

    /** The link drops (out of range) while the instrument stays on, ready for a reconnection. */
    fun loseConnection() {
        renewSocket(socket)
        linkDown()
    }

    internal fun announce() {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name))
    }

    private fun linkDown() {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }

    /** Closes [old] and makes a fresh socket for the next connection, unless [old] was already replaced. */
    @Synchronized
    private fun renewSocket(old: BluetoothSocket?) {
        if (socket !== old) return
        old?.let { close(it) }
        ShadowBluetoothDevice.reset()
        socket = device.createRfcommSocketToServiceRecord(SPP)
    }

    /** As a real socket's close ends the reads: the app's input stream comes to its end. */
    private fun close(socket: BluetoothSocket) {
        socket.close()
        shadowOf(socket).inputStreamFeeder.close()
    }

    private fun pump() {
        var linked: BluetoothSocket? = null
        var connected = false
        while (pumpThread === Thread.currentThread() && RuntimeEnvironment.getApplication() === app) {
            val current = socket ?: return
            if (current !== linked) {
                linked = current
                connected = false
            }
            if (current.isConnected) {
                connected = true
            } else if (connected) {
                renewSocket(current)
                continue
            }
            try {
                val sink = shadowOf(current).outputStreamSink
                val count = sink.available()
                if (count == 0) {
                    Thread.sleep(2)
                    continue
                }
                val data = ByteArray(count)
                sink.read(data)
                val feeder = shadowOf(current).inputStreamFeeder
                responder!!.onWrite(data) { reply ->
                    feeder.write(reply)
                    feeder.flush()
                }
            } catch (e: IOException) {
                Thread.sleep(2)
            }
        }
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private val devices = mutableListOf<BluetoothInstrument>()

        /** The devices switched on in this run (a new Application starts with none). */
        internal fun switchedOn(): List<BluetoothInstrument> = synchronized(devices) {
            devices.removeAll { it.app !== RuntimeEnvironment.getApplication() }
            devices.toList()
        }

        private fun adapter(): BluetoothAdapter =
            RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

        fun bluetoothOff() = bluetoothState(BluetoothAdapter.STATE_OFF)

        fun bluetoothOn() = bluetoothState(BluetoothAdapter.STATE_ON)

        private fun bluetoothState(state: Int) {
            shadowOf(adapter()).setState(state)
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
    }
}
