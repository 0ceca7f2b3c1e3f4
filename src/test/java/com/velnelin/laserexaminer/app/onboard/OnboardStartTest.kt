/*
 * Walk holds the steps shared by the onboarding and settings tests. These are: starting the app
 * with the update, consent and measuring services running and a simulated laser in reach; opening
 * each activity from the intent the previous one started; and typing a serial to pair.
 * OnboardStartTest uses them for three flows. It pairs a new user's instrument through a firmware
 * update to Home, shows the connection error when the instrument vanishes before connecting, and
 * adds a locked instrument from the device settings. Progress is awaited on the fragment in
 * R.id.fragment_frame, since the flow swaps fragments inside one activity.
 */
package com.velnelin.laserexaminer.app.onboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.access.AccessActivity
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.intro.IntroActivity
import com.velnelin.laserexaminer.app.license.LicenseSharedPreferences
import com.velnelin.laserexaminer.app.onboard.barcode.ManualCodeDialog
import com.velnelin.laserexaminer.app.onboard.barcode.OnboardBarcodeFragment
import com.velnelin.laserexaminer.app.onboard.completed.OnboardCompletedFragment
import com.velnelin.laserexaminer.app.onboard.connection.OnboardConnectionFragment
import com.velnelin.laserexaminer.app.onboard.settings.OnboardSettingsFragment
import com.velnelin.laserexaminer.app.settings.AddNewDeviceActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.splash.SplashActivity
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import standin.MeasuringServerStandIn
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.Executors

/** Walks the app from its start (also for the settings tests). */
internal object Walk {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Off the main thread, as Room wants. */
    fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    fun devices(): LEDeviceRepository = LEDeviceRepository.getInstance(LeDB.getInstance(app).leDeviceDao())

    fun started(): Intent {
        var intent: Intent? = null
        // Waits up to ten seconds for the next started activity. Reading the intent consumes it,
        // so each intent is returned once.
        awaitMain(10000) { intent = shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * By default this takes the next started intent. The class check fails the test if a different
     * screen was started.
     */
    fun <A : Activity> open(type: Class<A>, intent: Intent = started()): A {
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The stand-ins run, the licence is accepted, [laser] is on and in reach; SplashActivity starts. */
    fun start(laser: LaserInstrument?, knownDevice: String? = null) {
        AppUpdateStandIn.start()
        AppUpdateStandIn.publish("1.0.0", 1)
        GdprStandIn.start()
        MeasuringServerStandIn.start()
        LicenseSharedPreferences.userAcceptLatestLicenceVersion(app)
        BluetoothInstrument.bluetoothOn()
        // The laser is advertised as LSG1 followed by its serial, the name pairing looks for after
        // a serial is typed.
        laser?.let { BluetoothInstrument("LSG1" + it.serial, "00:11:22:33:44:55", it).switchOn() }
        shadowOf(app).grantPermissions(BluetoothScanPermission.permissionNeeded)
        // Without knownDevice nothing is stored, so Splash sends a new user to Intro. With one, it
        // is stored, consented and chosen, so Splash goes to Home.
        knownDevice?.let {
            GdprStandIn.consented += it
            io { devices().insertNewDevice(LEDevice(it)) }
            DeviceNameSharedPreferences.setDeviceName(app, it)
            // The device list is a process-wide LiveData: bring it up to date before Splash reads it.
            val live = devices().allDevices
            val observer = Observer<List<LEDevice>> {}
            live.observeForever(observer)
            awaitMain { live.value.orEmpty().any { device -> device.ssid == it } }
            live.removeObserver(observer)
        }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
    }

    /** Home's settings button opens the device settings (SplashActivity routes [knownDevice] to Home). */
    fun settings(laser: LaserInstrument?, knownDevice: String): DeviceSettingsActivity {
        start(laser, knownDevice)
        val home = open(HomeActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // Home takes no click within a second
        home.findViewById<View>(R.id.settings_button).performClick()
        return open(DeviceSettingsActivity::class.java)
    }

    fun screen(activity: OnboardBaseActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_frame)

    fun typeSerial(activity: OnboardBaseActivity, serial: String) {
        activity.findViewById<View>(R.id.insert_code_manually_tv).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The manual-code dialog is a DialogFragment found by its tag. Its views live in the
        // dialog's window, not in the activity.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(ManualCodeDialog.TAG) as DialogFragment).dialog!!
        dialog.findViewById<EditText>(R.id.serial_number_edit_text).setText(serial)
        dialog.findViewById<View>(R.id.ok_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether a dialog that shows has the connection error's title. */
    fun connectionErrorShows() = ShadowDialog.getShownDialogs().any {
        it.isShowing && it.findViewById<TextView>(R.id.title_text)?.text?.toString() == app.getString(R.string.connection_error)
    }

    /** A typed serial, discovery of LSG1<serial> and the connection lead to the settings screen, with no error. */
    fun pairToSettings(activity: OnboardBaseActivity, serial: String) {
        typeSerial(activity, serial)
        // After a valid serial, the flow moves to the connection screen once discovery finds LSG1
        // plus that serial. It moves to the settings screen once the connection is made.
        awaitMain { screen(activity) is OnboardConnectionFragment }
        activity.findViewById<View>(R.id.connection_button).performClick()
        awaitMain { screen(activity) is OnboardSettingsFragment }
        assertFalse(connectionErrorShows())
    }
}

@RunWith(RobolectricTestRunner::class)
class OnboardStartTest {

    @After
    fun resetWorkManager() = SplashActivityTest.forgetProcessState()

    /** A new user from the start: Intro, the company form, then the pairing screen. */
    private fun onboard(laser: LaserInstrument): ActivityController<OnboardActivity> {
        // No known device is given, so Splash sends the new user to Intro. The access screen's
        // save is clicked without filling in any field.
        Walk.start(laser)
        Walk.open(IntroActivity::class.java).findViewById<View>(R.id.start_button).performClick()
        Walk.open(AccessActivity::class.java).findViewById<View>(R.id.save_button).performClick()
        val intent = Walk.started()
        assertEquals(OnboardActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(OnboardActivity::class.java, intent).setup()
    }

    /** Pairing from the start: serial rule, discovery, lock status and old firmware, settings, firmware step, Home. */
    @Test
    fun pairsAnInstrumentUpdatesItsFirmwareAndOpensHome() {
        // The instrument reports firmware (1, 1000), which the view model must expose after
        // pairing. usbLinked is set on it as well.
        val laser = LaserInstrument("LE001100001").apply { firmware = 1 to 1000; usbLinked = true }
        val turned = onboard(laser)
        var onboard = turned.get()

        // Neither serial is accepted: the barcode screen stays after each, unlike for the laser's
        // own serial used next.
        for (refused in listOf("LE0011", "MT6AB123456")) {
            Walk.typeSerial(onboard, refused)
            assertTrue(Walk.screen(onboard) is OnboardBarcodeFragment)
        }
        Walk.pairToSettings(onboard, laser.serial)
        awaitMain { onboard.viewModel.firmwareVersion == FirmwareVersion(1, 1000) }
        // Turned on the settings screen: the screen stays, and pairing goes on from it.
        turned.recreate()
        onboard = turned.get()
        assertTrue(Walk.screen(onboard) is OnboardSettingsFragment)

        // The picker stops at its maximum of 5 acquisitions.
        val plus = onboard.findViewById<View>(R.id.disc_acquisition_picker).findViewById<View>(R.id.plus_button)
        // One click more than the maximum, so the stored value shows whether the cap held.
        repeat(6) { plus.performClick() }
        onboard.findViewById<View>(R.id.save_settings_button).performClick()
        awaitMain { Walk.screen(onboard) is FirmwareFragment }
        onboard.findViewById<View>(R.id.firmware_button).performClick()
        awaitMain { Walk.screen(onboard) is OnboardCompletedFragment }
        // The update goes on after the completed screen shows. The stored version is polled until
        // it changes from (1, 1000) to (1, 1060).
        awaitMain { Walk.io { Walk.devices().getDeviceBySSID(laser.serial) }?.firmwareVersion == FirmwareVersion(1, 1060) }
        assertEquals(5, Walk.io { Walk.devices().getDeviceBySSID(laser.serial) }!!.discIterations)
        assertEquals(laser.serial, DeviceNameSharedPreferences.getDeviceName(RuntimeEnvironment.getApplication()))

        onboard.findViewById<View>(R.id.complete_button).performClick()
        // Completion starts Home and finishes the onboarding activity.
        assertEquals(HomeActivity::class.java.name, Walk.started().component?.className)
        assertTrue(onboard.isFinishing)
    }

    /** The instrument gone after discovery: Connect fails, the connection error shows once and OK goes back to the barcode. */
    @Test
    fun anInstrumentGoneAfterDiscoveryShowsTheConnectionError() {
        val laser = LaserInstrument("LE001100004")
        val onboard = onboard(laser).get()
        Walk.typeSerial(onboard, laser.serial)
        awaitMain { Walk.screen(onboard) is OnboardConnectionFragment }
        // The lasers are switched off only after the connection screen shows, so discovery has
        // already succeeded and the failure comes from the connect step itself.
        BluetoothInstrument.switchedOn().forEach { it.switchOff() }
        onboard.findViewById<View>(R.id.connection_button).performClick()
        awaitMain { Walk.connectionErrorShows() }
        assertTrue(Walk.screen(onboard) is OnboardConnectionFragment)
        // A further idle gives any duplicate error dialog the chance to appear before the showing
        // ones are counted.
        shadowOf(Looper.getMainLooper()).idle()
        val errors = ShadowDialog.getShownDialogs().filter {
            it.isShowing && it.findViewById<TextView>(R.id.title_text)?.text?.toString() == onboard.getString(R.string.connection_error)
        }
        assertEquals(1, errors.size)
        // OK on the single error dialog returns the flow to the barcode screen without closing the
        // activity.
        errors[0].findViewById<View>(R.id.ok_button).performClick()
        awaitMain { Walk.screen(onboard) is OnboardBarcodeFragment }
        assertFalse(onboard.isFinishing)
    }

    /** Added from the settings: a locked instrument refuses the unlock, so no firmware step; completion closes. */
    @Test
    fun addingALockedInstrumentSkipsTheFirmwareAndCloses() {
        // A locked laser with firmware (1, 1000). The known device LE001100003 only takes the test
        // to Home and its settings; it is not the one paired here.
        val laser = LaserInstrument("LE001100002").apply { locked = true; firmware = 1 to 1000 }
        Walk.settings(laser, "LE001100003").findViewById<View>(R.id.add_new_device_button).performClick()
        val add = Walk.open(AddNewDeviceActivity::class.java)
        Walk.pairToSettings(add, laser.serial)
        // Waits for the app's log line about the failed unlock before saving the settings.
        awaitMain { ShadowLog.getLogs().any { it.msg == "Could not unlock selected device" } }

        add.findViewById<View>(R.id.save_settings_button).performClick()
        awaitMain { Walk.screen(add) is OnboardCompletedFragment }
        // The view model still holds no firmware version, matching the skipped firmware screen.
        assertEquals(null, add.viewModel.firmwareVersion)
        // The device is stored even though it stayed locked. The lookup runs through io because
        // Room refuses the main thread.
        awaitMain { Walk.io { Walk.devices().getDeviceBySSID(laser.serial) } != null }
        add.findViewById<View>(R.id.complete_button).performClick()
        // Completion here finishes AddNewDeviceActivity.
        assertTrue(add.isFinishing)
    }
}
