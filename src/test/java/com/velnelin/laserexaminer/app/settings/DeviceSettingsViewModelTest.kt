package com.velnelin.laserexaminer.app.settings

import android.app.Application
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminerlib.core.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceSettingsViewModelTest {

    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /** The list shows the paired devices; editing the selected one saves it, the listed one stays as it was until then. */
    @Test
    fun listedDeviceIsEditedAndSaved() {
        val vm = DeviceSettingsViewModel(RuntimeEnvironment.getApplication())
        offMain { vm.leDeviceRepository.insertNewDevice(LEDevice(ssid = "LSG10009999")) }
        var listed: List<LEDevice> = emptyList()
        vm.devices.observeForever { listed = it }
        awaitMain { listed.any { it.ssid == "LSG10009999" } }

        vm.selectDevice(listed.first { it.ssid == "LSG10009999" })
        vm.selectedDevice!!.tyreLimit = 3.2f
        assertEquals(1.6f, listed.first { it.ssid == "LSG10009999" }.tyreLimit)
        vm.saveDeviceSettings()
        awaitMain { offMain { vm.leDeviceRepository.getDeviceBySSID("LSG10009999") }?.tyreLimit == 3.2f }
    }
}
