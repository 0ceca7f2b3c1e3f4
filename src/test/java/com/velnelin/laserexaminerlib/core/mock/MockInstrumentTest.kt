package com.velnelin.laserexaminerlib.core.mock

import com.velnelin.laserexaminer.app.wearProcedure.viewModel.mock.WearMockData
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearResult
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.awaitMain
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate
import com.velnelin.laserexaminerlib.core.mock.mirroring.MirroringManagerMock
import com.velnelin.laserexaminerlib.web.mock.HttpTexaServiceMock
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MockInstrumentTest {

    /** A TYRE_TREAD run on the mock instrument, each wheel fed from WearMockData as WearProcedureService does. */
    @Test
    fun tyreRunOnTheMockInstrumentMeasuresAndGradesEachWheel() {
        val estimated = mutableListOf<WearPosition>()
        val wears = mutableListOf<WearResult>()
        val manager = MirroringManagerMock().apply {
            photoWaitDelay = 10; photoDownloadDelay = 10; photoDownloadProgressDelay = 10; wearEstimationDelay = 10
        }
        manager.addWearProcedureDelegate(object : WearProcedureDelegate {
            override fun onProcedureError(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onUsbLinked(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onReadyToReceivePhoto(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onPhotoInvalid(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onNetworkError(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onPhotoDownloadStarted(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onPhotoDownloadProgress(type: WearType, position: WearPosition, wearIndex: Int, progress: Int) {}
            override fun onPhotoDownloadCompleted(type: WearType, position: WearPosition, wearIndex: Int) {}
            override fun onWearEstimated(type: WearType, position: WearPosition) { estimated += position }
            override fun onSingleWearObtained(wearResult: WearResult) { wears += wearResult }
            override fun onStoppedProcedure() {}
        })
        val server = HttpTexaServiceMock()
        val wheels = listOf(WearPosition.FRONT_LEFT, WearPosition.FRONT_RIGHT, WearPosition.REAR_RIGHT, WearPosition.REAR_LEFT)
        for (wheel in wheels) {
            manager.wearMockData = ArrayList(WearMockData.getDefaultMockData(WearType.TYRE, wheel, 1))
            assertTrue(manager.getWear(WearType.TYRE, wheel, 1))
            awaitMain { wheel in estimated }
            val wear = wears.last()
            assertEquals(wheel, wear.wearPosition)
            val grade = server.getFinalWear(1.6f, arrayListOf(wear.wear!!), false).data!!
            assertEquals(wear.wear!!, grade.wear, 0.0)
            // The mock data's tread depths (1.2 to 7.4 mm) against the 1.6 mm limit, its margin 1.92 mm.
            val expected = if (wear.wear!! >= 3.52) Status.OK else if (wear.wear!! > 1.6) Status.WARNING else Status.DANGER
            assertEquals(expected, grade.status)
        }
        assertEquals(wheels, estimated)
    }
}
