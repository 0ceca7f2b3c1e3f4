package com.velnelin.laserexaminer.app.onboard

import android.app.Application
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.core.awaitMain
import com.velnelin.laserexaminerlib.core.connectedSocket
import com.velnelin.laserexaminerlib.web.HttpTexaService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.LaserInstrument
import standin.MeasuringServerStandIn
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnboardViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val url = MeasuringServerStandIn.start()
    private val service = HttpTexaService(url, url, "laser-examiner", "secret")

    private fun viewModel(instrument: LaserInstrument, name: String): OnboardViewModel {
        val manager = MirroringManager().apply { setHttpTexaService(service) }
        return OnboardViewModel(app, manager, FirmwareManager()).apply {
            deviceName = name
            var called = false
            getLeInfo(connectedSocket(instrument), service) { called = true }
            awaitMain { called }
        }
    }

    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** An old firmware leads to the firmware step; saving writes the LEDevice and the version read. */
    @Test
    fun oldFirmwareIsFlaggedAndSettingsSaveTheDevice() {
        val vm = viewModel(LaserInstrument().apply { firmware = 1 to 1000 }, "LSG10001234")
        awaitMain { vm.firmwareVersion != null }
        assertTrue(vm.firmwareAvailable)

        vm.discIterations = 3; vm.tyreLimit = 2.5f
        vm.saveDeviceSettings()
        val repository = LEDeviceRepository.getInstance(LeDB.getInstance(app).leDeviceDao())
        var saved: LEDevice? = null
        awaitMain { saved = offMain { repository.getDeviceBySSID("LSG10001234") }; saved?.firmwareVersion != null }
        assertEquals(3, saved!!.discIterations)
        assertEquals(2.5f, saved!!.tyreLimit)
        assertEquals(FirmwareVersion(1, 1000), saved!!.firmwareVersion)
        assertEquals("LSG10001234", DeviceNameSharedPreferences.getDeviceName(app))
    }

    /** A locked instrument is unlocked through the server; the refusal is logged and the firmware is not read. */
    @Test
    fun refusedUnlockSkipsTheFirmwareRead() {
        val vm = viewModel(LaserInstrument().apply { locked = true; firmware = 1 to 1000 }, "LSG10001234")
        awaitMain { ShadowLog.getLogs().any { it.msg == "Could not unlock selected device" } }
        assertNull(vm.firmwareVersion)
        assertFalse(vm.firmwareAvailable)
    }
}
