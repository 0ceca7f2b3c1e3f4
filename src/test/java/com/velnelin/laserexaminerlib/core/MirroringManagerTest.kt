/*
 * Runs MirroringManager end to end against a LaserInstrument over the app's Bluetooth connection
 * and against MeasuringServerStandIn through HttpTexaService. setUp builds the manager as the app
 * does, hands it the service and socket and registers one Events recorder for both setup and wear
 * callbacks. The tests run setup, measure tyre wear at each wheel and grade it, meet a locked
 * instrument and a network outage, and read the watchdog, waiting with awaitMain until the
 * recorded events meet a condition.
 */
package com.velnelin.laserexaminerlib.core

import com.velnelin.laserexaminerlib.core.delegate.SetupWearProcedureDelegate
import com.velnelin.laserexaminerlib.core.delegate.WatchDogDelegate
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.LaserInstrument
import standin.MeasuringServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MirroringManagerTest {

    /** Records the setup and wear events by name. */
    private class Events : SetupWearProcedureDelegate, WearProcedureDelegate {
        /**
         * Names in arrival order; tests compare whole lists or look for entries such as estimated
         * FRONT_LEFT.
         */
        val names = mutableListOf<String>()
        /**
         * Every single wear result, so the last entry belongs to the latest getWear.
         */
        val wears = mutableListOf<WearResult>()
        override fun onSetupStarted() { names += "setupStarted" }
        override fun onLockedDevice() { names += "locked" }
        /**
         * This and the wear overload both record usbLinked, so the name alone does not tell which
         * procedure saw the cable.
         */
        override fun onUsbLinked() { names += "usbLinked" }
        override fun onSetupError() { names += "setupError" }
        override fun onNetworkError() { names += "setupNetworkError" }
        override fun onSetupCompleted() { names += "setupCompleted" }
        override fun onProcedureError(type: WearType, position: WearPosition, wearIndex: Int) { names += "error" }
        override fun onUsbLinked(type: WearType, position: WearPosition, wearIndex: Int) { names += "usbLinked" }
        /**
         * Photo readiness and download start and progress record nothing, so names holds only
         * outcomes.
         */
        override fun onReadyToReceivePhoto(type: WearType, position: WearPosition, wearIndex: Int) {}
        override fun onPhotoInvalid(type: WearType, position: WearPosition, wearIndex: Int) { names += "photoInvalid" }
        override fun onNetworkError(type: WearType, position: WearPosition, wearIndex: Int) { names += "networkError" }
        override fun onPhotoDownloadStarted(type: WearType, position: WearPosition, wearIndex: Int) {}
        override fun onPhotoDownloadProgress(type: WearType, position: WearPosition, wearIndex: Int, progress: Int) {}
        override fun onPhotoDownloadCompleted(type: WearType, position: WearPosition, wearIndex: Int) { names += "downloaded" }
        override fun onWearEstimated(type: WearType, position: WearPosition) { names += "estimated $position" }
        override fun onSingleWearObtained(wearResult: WearResult) { wears += wearResult }
        override fun onStoppedProcedure() { names += "stopped" }
    }

    private val instrument = LaserInstrument()
    private val events = Events()
    private lateinit var service: HttpTexaService
    private lateinit var manager: MirroringManager

    @Before
    fun setUp() {
        val url = MeasuringServerStandIn.start()
        service = HttpTexaService(url, url, "laser-examiner", "secret")
        // As LEModule creates it: the manager gets the shared service, the socket comes from the connection.
        manager = MirroringManager().apply { setHttpTexaService(service) }
        manager.setLaserExaminerSocket(connectedSocket(instrument))
        manager.addSetupWearProcedureDelegate(events)
        manager.addWearProcedureDelegate(events)
    }

    private fun setup(): List<String> {
        manager.setupWearProcedure(service)
        // Setup is expected to record a start and one outcome, so two names are enough to stop
        // waiting.
        awaitMain { events.names.size >= 2 }
        return events.names.toList()
    }

    @Test
    fun setupOnUnlockedInstrumentCompletes() {
        assertEquals(listOf("setupStarted", "setupCompleted"), setup())
        assertEquals(FirmwareVersion(1, 1060), manager.firmwareVersion)
    }

    @Test
    fun wearOfEachWheelIsMeasuredFromThePhotoAndGraded() {
        setup()
        // Front tyres get deep treads and rear ones shallow, so the grading below can reach OK and
        // DANGER.
        val depths = mapOf(WearPosition.FRONT_LEFT to 6.0, WearPosition.FRONT_RIGHT to 5.5,
            WearPosition.REAR_LEFT to 2.0, WearPosition.REAR_RIGHT to 1.2)
        for ((position, depth) in depths) {
            instrument.treadDepthMm = depth
            assertTrue(manager.getWear(WearType.TYRE, position, 1))
            awaitMain { "estimated $position" in events.names }
            val wear = events.wears.last()
            assertEquals(position, wear.wearPosition)
            // The estimate for each wheel must come within 0.051 of the depth set on the
            // instrument.
            assertEquals(depth, wear.wear!!, 0.051)
            assertTrue(wear.points.size in 2 until LaserInstrument.WIDTH)
        }
        assertEquals(listOf(true, true, true, true), instrument.feedbacks)

        // grade sends the wears to getFinalWear with a limit of 1.6 and reads the status from the
        // response data.
        val grade = { wears: List<Double> -> service.getFinalWear(1.6f, ArrayList(wears), false).data!!.status }
        // The front wears, near 6.0 and 5.5, grade OK, a lone 2.0 grades WARNING and the last rear
        // wear, near 1.2, grades DANGER.
        assertEquals(FinalWearResponse.Status.OK, grade(events.wears.take(2).map { it.wear!! }))
        assertEquals(FinalWearResponse.Status.WARNING, grade(listOf(2.0)))
        assertEquals(FinalWearResponse.Status.DANGER, grade(events.wears.drop(3).map { it.wear!! }))
    }

    @Test
    fun lockedInstrumentWhoseUnlockIsRefusedStaysLocked() {
        instrument.locked = true
        // The unlock is refused, so setup ends after locked and the instrument stays locked.
        assertEquals(listOf("setupStarted", "locked"), setup())
        assertTrue(instrument.locked)
    }

    @Test
    fun networkDownGivesNetworkError() {
        setup()
        // networkDown is shared state on the server object, so finally resets it even when the
        // wait times out, keeping other tests unaffected.
        MeasuringServerStandIn.networkDown = true
        try {
            manager.getWear(WearType.DISC, WearPosition.FRONT_LEFT, 1)
            awaitMain { "networkError" in events.names }
        } finally {
            MeasuringServerStandIn.networkDown = false
        }
        assertTrue(manager.canRestartFromPhotoUpload())
    }

    @Test
    fun watchdogReportsBatteryAndAutoOff() {
        var battery: Float? = null
        var seconds: Int? = null
        manager.addWatchDogDelegate(object : WatchDogDelegate {
            override fun onBatteryChargePercent(batteryPercent: Float, isUsbLinked: Boolean) { battery = batteryPercent }
            override fun onRemainingSecondsBeforeTurnOff(remainingSeconds: Int) { seconds = remainingSeconds }
        })
        manager.startWatchDog()
        // Both callbacks must have fired before the watchdog is stopped.
        awaitMain { battery != null && seconds != null }
        manager.stopWatchdog()
        assertEquals(87.5f, battery!!, 0.01f)
        assertTrue(seconds!! in 1..instrument.autoOffSeconds)
    }
}
