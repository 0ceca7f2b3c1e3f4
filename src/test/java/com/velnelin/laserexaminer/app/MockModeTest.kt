/*
 * Starts the app at SplashActivity with mock mode switched on by an overlaid settings file. It
 * then walks through licence acceptance, Home and a full tyre-tread procedure on a simulated
 * Bluetooth laser, ending when the graded report is in the database. Each screen is reached by
 * catching the intent the previous one started and building that activity by hand, so the system's
 * navigation is replayed step by step. The asset overlay and the cached repository are
 * process-wide, so restore puts both back after the test, whether it passed or failed.
 */
package com.velnelin.laserexaminer.app

import android.content.ComponentName
import android.content.Intent
import android.content.res.ApkAssets
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.license.AcceptLicenseActivity
import com.velnelin.laserexaminer.app.splash.SplashActivity
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.app.wearProcedure.firmware.WearProcedureFirmwareActivity
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.awaitMain
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AppUpdateStandIn
import standin.BluetoothInstrument
import standin.GdprStandIn
import standin.LaserInstrument
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/** The app from its start with mock.mode=true in its settings file (the shipped file has it off). */
@RunWith(RobolectricTestRunner::class)
class MockModeTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The asset list in use before the overlay was added. It stays null until mockModeOn runs, and
     * in that case restore leaves the assets alone.
     */
    private var shipped: Array<ApkAssets>? = null
    /**
     * The static field behind LEDeviceRepository.getInstance, opened by reflection so the cached
     * repository can be cleared and later put back. get(null) and set(null, ...) work because the
     * field belongs to the class, not to an instance.
     */
    private val repository = LEDeviceRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }
    /**
     * The repository that was cached before this test cleared it. restore writes it back, or
     * writes null if the test stopped before reading it.
     */
    private var keptRepository: Any? = null

    /** Before the start: the app's assets see its own settings.properties with mock.mode=true (added on top, as an overlay). */
    private fun mockModeOn() {
        // The overlay carries the shipped file's full text with only the mock flag flipped, so
        // every other setting stays as shipped. If the exact text mock.mode=false is absent, the
        // copy is unchanged.
        val settings = app.assets.open("settings.properties").reader().readText().replace("mock.mode=false", "mock.mode=true")
        val apk = File.createTempFile("mock-settings", ".apk").apply { deleteOnExit() }
        // Asset paths are read as APK archives, so the single entry must sit under assets/ for
        // app.assets.open("settings.properties") to find it there.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/settings.properties")); it.write(settings.toByteArray()) }
        // Taken before addAssetPath, so restore can drop the overlay by setting this earlier list
        // back.
        shipped = app.assets.apkAssets
        app.assets.addAssetPath(apk.path)
    }

    @After
    fun restore() {
        // Runs after every test, so the assets, the repository field and SplashActivityTest's
        // process state are reset even when an assertion failed midway.
        shipped?.let { app.assets.setApkAssets(it, true) }
        repository.set(null, keptRepository)
        SplashActivityTest.forgetProcessState()
    }

    /** The activity that [from] starts; [from] then goes to the background, as the system does. */
    private fun started(from: ActivityController<*>): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // When an intent appears, the launching activity is paused and stopped as the system
            // would do before showing the next screen. Otherwise the loop polls every 20 ms and
            // fails with "no activity started" after ten seconds of wall time.
            shadowOf(app).nextStartedActivity?.let { from.pause().stop(); return it }
            check(System.currentTimeMillis() < end) { "no activity started" }
            Thread.sleep(20)
        }
    }

    @Test
    fun homeShowsTheMockDeviceAndATyreRunOnTheMockInstrumentIsGradedAndSaved() {
        mockModeOn()
        AppUpdateStandIn.start()
        AppUpdateStandIn.publish("1.0.0", 1)
        GdprStandIn.start()
        GdprStandIn.consented += "LSGAT000001"
        // A fresh process: no device list kept by the repository singleton from earlier tests' starts.
        keptRepository = repository.get(null)
        repository.set(null, null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()

        // The licence is still asked for; the user accepts it.
        val licenseIntent = started(splash)
        assertEquals(AcceptLicenseActivity::class.java.name, licenseIntent.component!!.className)
        val licenseController = Robolectric.buildActivity(AcceptLicenseActivity::class.java, licenseIntent).setup()
        val license = licenseController.get()
        license.findViewById<View>(R.id.webview).scrollTo(0, 1)
        license.findViewById<View>(R.id.user_license_first).performClick()
        license.findViewById<View>(R.id.user_license_second).performClick()
        license.findViewById<View>(R.id.accept_license_button).performClick()

        val homeIntent = started(licenseController)
        assertEquals(HomeActivity::class.java.name, homeIntent.component!!.className)
        val homeController = Robolectric.buildActivity(HomeActivity::class.java, homeIntent).setup()
        val home = homeController.get()
        // Two seconds of looper time pass before the tile click, which is past the one-second
        // window in which Home ignores clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No device was inserted and the cached repository was cleared, yet with mock mode on Home
        // shows its mock marker and lists LSG000001 first.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.mock_tv).visibility)
        assertEquals("LSGAT000001", home.findViewById<Spinner>(R.id.devices_spinner).getItemAtPosition(0))
        assertEquals("Example s.r.l", home.findViewById<TextView>(R.id.company_title_tv).text)
        home.findViewById<View>(R.id.tire_tread_home).performClick()
        val wearIntent = started(homeController)

        // Some Bluetooth device in reach; the mock view model connects to whatever it finds.
        BluetoothInstrument.bluetoothOn()
        // The laser is advertised as LSG1 followed by its serial, at a fixed address. The
        // permission grant comes next, so the activity's scan is not refused.
        LaserInstrument("0009012").let { BluetoothInstrument("LSG1" + it.serial, "00:11:22:33:90:12", it).switchOn() }
        shadowOf(app).grantPermissions(BluetoothScanPermission.permissionNeeded)
        // The service is created by hand and its binder is registered with the shadow application
        // before the activity is set up. The activity's bindService call is then answered with
        // this instance instead of starting a service.
        val binder = Robolectric.buildService(WearProcedureService::class.java, wearIntent).create().get().onBind(wearIntent)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WearProcedureService::class.java), binder)
        val wear = Robolectric.buildActivity(WearProcedureActivity::class.java, wearIntent).setup()
        val activity = wear.get()
        val model = activity.viewModel
        // The mock instrument's firmware is older than the app's: the update is offered; the user does it later.
        val firmwareIntent = started(wear)
        assertEquals(WearProcedureFirmwareActivity::class.java.name, firmwareIntent.component!!.className)
        val firmware = Robolectric.buildActivity(WearProcedureFirmwareActivity::class.java, firmwareIntent).setup().get()
        firmware.findViewById<View>(R.id.do_it_later_tv).performClick()
        // The return from the firmware screen is replayed in the system's order: restart, then the
        // firmware activity's result code delivered as an activity result, then resume.
        wear.restart()
        shadowOf(activity).receiveResult(firmwareIntent, shadowOf(firmware).resultCode, null)
        wear.resume()
        // The mock instrument holds the first photo until the start button is tapped.
        val startButton = activity.findViewById<View>(R.id.mock_start_button)
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.PHOTO_WAIT }
        // About three seconds of idling (100 rounds of 30 ms) during which the status must stay
        // PHOTO_WAIT. This shows the instrument does not move on by itself.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertEquals(WearProcedureStatusEnum.PHOTO_WAIT, model.wearProcedureStatus)
        assertTrue(startButton.isShown)
        startButton.performClick()
        // The click hides the button at once, before the status moves on to COMPLETED.
        assertEquals(View.GONE, startButton.visibility)
        awaitMain { model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED }

        // Each wheel graded by the mock server: the mock tread depths against the 1.6 mm limit, its margin 1.92 mm.
        val wears = model.getAllWearEstimated()
        // Every WearPosition must appear among the estimate keys. The check compares sets, so
        // order and the other key fields do not matter.
        assertEquals(WearPosition.values().toSet(), wears.keys.map { it.position }.toSet())
        // The OK threshold is the limit plus the margin: 1.6 + 1.92 = 3.52. So 4.0 mm is OK and
        // 2.0 mm is WARNING, while exactly 1.6 mm is DANGER because the middle test is strictly
        // greater.
        wears.values.forEach { (mm, status) ->
            assertEquals(if (mm >= 3.52) Status.OK else if (mm > 1.6) Status.WARNING else Status.DANGER, status)
        }

        activity.findViewById<View>(R.id.end_procedure_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // MK plus the last five digits of nanoTime, so the query below finds this run's report
        // among those other tests left in the shared database.
        val plate = "MK" + System.nanoTime() % 100000
        activity.findViewById<TextInputEditText>(R.id.licence_plate_et).setText(plate)
        activity.findViewById<Button>(R.id.save_report_button).performClick()
        awaitMain { activity.isFinishing }
        var wheels = 0
        // Room refuses queries on the main thread, so the lookup runs on a worker thread. join
        // makes the count written there visible here before the assertion.
        thread {
            val db = LeDB.getInstance(app)
            db.openHelper.readableDatabase.query("SELECT id FROM report_table WHERE licence_plate = ?", arrayOf(plate)).use {
                it.moveToFirst(); wheels = db.reportDao().getReportWears(it.getLong(0)).size
            }
        }.join()
        assertEquals(4, wheels)
    }
}
