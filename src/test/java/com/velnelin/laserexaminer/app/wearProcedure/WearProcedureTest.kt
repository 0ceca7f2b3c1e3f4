package com.velnelin.laserexaminer.app.wearProcedure

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.BluetoothInstrument
import standin.LaserInstrument
import standin.MeasuringServerStandIn

@RunWith(RobolectricTestRunner::class)
class WearProcedureTest {

    private val app = RuntimeEnvironment.getApplication()
    private val laser = LaserInstrument()

    /** The paired instrument is on and in reach; the system binds the app's own service. */
    private fun start(type: WearProcedureType): WearProcedureActivity {
        MeasuringServerStandIn.start()
        BluetoothInstrument.bluetoothOn()
        BluetoothInstrument("LSG1" + laser.serial, "00:11:22:33:44:55", laser).switchOn()
        DeviceNameSharedPreferences.setDeviceName(app, laser.serial)
        shadowOf(app).grantPermissions(BluetoothScanPermission.permissionNeeded)
        val intent = Intent(app, WearProcedureService::class.java)
        val binder = Robolectric.buildService(WearProcedureService::class.java, intent).create().get().onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WearProcedureService::class.java), binder)
        return Robolectric.buildActivity(WearProcedureActivity::class.java,
            Intent(app, WearProcedureActivity::class.java).putExtra(WearProcedureActivity.PROCEDURE_ARGUMENT, type)).setup().get()
    }

    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun tyreTreadRunMeasuresEachWheelAndGradesIt() {
        laser.treadDepthMm = 2.0
        val model = start(WearProcedureType.TYRE_TREAD).viewModel
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }
        val wears = model.getAllWearEstimated()
        assertEquals(WearPosition.values().toSet(), wears.keys.map { it.position }.toSet())
        assertEquals(setOf(WearType.TYRE), wears.keys.map { it.wearType }.toSet())
        wears.values.forEach {
            assertEquals(2.0, it.first, 0.1)
            assertEquals(FinalWearResponse.Status.WARNING, it.second)
        }
    }
}
