/*
 * Drives FirmwareManager over a socket connected to a LaserInstrument, recording delegate
 * callbacks as event names and progress values. upload sets the socket and delegate before
 * executeFirmwareProcedure, then runs the main looper until any event besides started arrives, so
 * each test sees the outcome. A linked USB cable is expected to give started, progress and
 * completed with the image installed byte for byte; without it only usbNotLinked is reported.
 */
package com.velnelin.laserexaminerlib.core

import com.velnelin.laserexaminerlib.core.delegate.FirmwareProcedureDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.LaserInstrument
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FirmwareManagerTest {

    private val instrument = LaserInstrument()
    private val events = mutableListOf<String>()
    private val progress = mutableListOf<Int>()

    private fun upload(image: ByteArray): FirmwareManager {
        // As LEModule creates it; the socket comes from the connection.
        val manager = FirmwareManager()
        manager.setLaserExaminerSocket(connectedSocket(instrument))
        manager.addFirmwareProcedureDelegate(object : FirmwareProcedureDelegate {
            override fun onProcedureError() { events += "error" }
            override fun onUsbNotLinked() { events += "usbNotLinked" }
            override fun onDeviceLocked() { events += "locked" }
            override fun onUploadCompleted() { events += "completed" }
            // this@FirmwareManagerTest is needed because the parameter named progress hides the
            // test's list.
            override fun onUploadProgress(progress: Int) { this@FirmwareManagerTest.progress += progress }
            override fun onUploadStarted() { events += "started" }
        })
        manager.executeFirmwareProcedure(image)
        awaitMain { events.any { it != "started" } }
        return manager
    }

    @Test
    fun uploadReportsProgressAndCompletes() {
        instrument.usbLinked = true
        instrument.firmware = 1 to 1050
        // A fixed seed gives the same 5000 bytes every run.
        val image = Random(1).nextBytes(5000)
        val manager = upload(image)
        assertEquals(listOf("started", "completed"), events)
        assertEquals(listOf(20, 40, 61, 81, 100), progress)
        assertArrayEquals(image, instrument.installedFirmware)
        var version: FirmwareVersion? = null
        // getFirmwareApp answers through a callback, so the main looper is run until it sets
        // version.
        manager.getFirmwareApp { version = it }
        awaitMain { version != null }
        assertEquals(FirmwareVersion(1, 1060), version)
    }

    @Test
    fun uploadNeedsTheUsbCable() {
        upload(ByteArray(10))
        assertEquals(listOf("usbNotLinked"), events)
    }
}
