/*
 * Drives Home the way the app reaches it. home() publishes an update version, starts GdprStandIn,
 * accepts the licence, stores the devices and the chosen name, and waits for the shared device
 * LiveData. It then runs SplashActivity and builds HomeActivity from the intent Splash starts. The
 * tests check the company header and device spinner, where each tile and button leads, when the
 * consent page opens, and that company edits reach the database.
 */
package com.velnelin.laserexaminer.app.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import com.velnelin.laserexaminer.app.license.LicenseSharedPreferences
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.splash.SplashActivity
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.gdpr.GdprSharedPreferences
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.AppUpdateStandIn
import standin.GdprStandIn
import java.time.Duration
import kotlin.concurrent.thread

/** Home from the app's start: LEApplication, then SplashActivity routes a known device to Home. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetWorkManager() = SplashActivityTest.forgetProcessState()

    /** Room refuses the main thread, which the test runs on. */
    private fun <T> io(block: () -> T): T { var r: T? = null; thread { r = block() }.join(); return r as T }

    /**
     * Polls the main looper for up to five seconds for the next started activity. It returns null
     * on timeout and does not pause the launching activity.
     */
    private fun started(): Intent? {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun home(vararg devices: String, consented: Boolean = true): HomeActivity {
        AppUpdateStandIn.start()
        AppUpdateStandIn.publish("1.0.0", 1)
        GdprStandIn.start()
        // With consented true, every device is marked as consented. With false, none is, so Home
        // finds consent due for the chosen device unless the test marked it itself.
        if (consented) GdprStandIn.consented += devices
        LicenseSharedPreferences.userAcceptLatestLicenceVersion(app)
        io { devices.forEach { LEDeviceRepository.getInstance(LeDB.getInstance(app).leDeviceDao()).insertNewDevice(LEDevice(it)) } }
        // The first device becomes the chosen one, which Splash passes on to Home.
        DeviceNameSharedPreferences.setDeviceName(app, devices[0])
        // The device list is a process-wide LiveData: bring it up to date before Splash reads it.
        val live = LEDeviceRepository.getInstance(LeDB.getInstance(app).leDeviceDao()).allDevices
        val observer = androidx.lifecycle.Observer<List<LEDevice>> {}
        live.observeForever(observer)
        // The inserts have already finished because io joined. This wait is for the LiveData to
        // deliver a list that includes them, and the empty observer keeps it active meanwhile.
        awaitMain { live.value.orEmpty().any { it.ssid == devices.last() } }
        live.removeObserver(observer)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val intent = started()!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // The tiles take no click within a second of the last one, counted from the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return home
    }

    @Test
    fun showsTheCompanyAndDevicesAndStoresAnotherChoice() {
        // The company is stored before Home opens, so the header shows it on the first load.
        io { CompanyRepository.getInstance(LeDB.getInstance(app).companyDao()).insertCompany(Company().apply { name = "Rossi Gomme"; city = "Bologna" }) }
        val home = home("LSG1000011", "LSG1000012")
        assertEquals("Rossi Gomme", home.findViewById<TextView>(R.id.company_title_tv).text)
        assertEquals("Bologna", home.findViewById<TextView>(R.id.company_subtitle_tv).text)
        val spinner = home.findViewById<Spinner>(R.id.devices_spinner)
        val items = (0 until spinner.count).map { spinner.getItemAtPosition(it) }
        assertEquals("LSG1000011", items[0])
        assertTrue("LSG1000012" in items)

        // Choosing the second device stores it as the device name and, as the next assertions
        // show, moves it to the top of the spinner.
        spinner.setSelection(items.indexOf("LSG1000012"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("LSG1000012", DeviceNameSharedPreferences.getDeviceName(app))
        assertEquals("LSG1000012", spinner.getItemAtPosition(0))
    }

    @Test
    fun tilesAndButtonsOpenTheirScreens() {
        val home = home("LSG1000021")
        // Each tile opens WearProcedureActivity with its procedure type under PROCEDURE_ARGUMENT.
        // The two seconds idled after each click clear the one-second click guard before the next
        // tile.
        for ((tile, type) in listOf(R.id.fast_check_home to WearProcedureType.FAST_CHECK,
                R.id.disc_brake_home to WearProcedureType.DISC_BRAKE, R.id.tire_tread_home to WearProcedureType.TYRE_TREAD)) {
            home.findViewById<View>(tile).performClick()
            val intent = started()!!
            assertEquals(WearProcedureActivity::class.java.name, intent.component!!.className)
            assertEquals(type, intent.getSerializableExtra("PROCEDURE_ARGUMENT"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        home.findViewById<View>(R.id.reports_home).performClick()
        assertEquals(ReportsActivity::class.java.name, started()!!.component!!.className)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        home.findViewById<View>(R.id.settings_button).performClick()
        assertEquals(DeviceSettingsActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun consentDueOpensTheConsentPageThatClosesOnConfirmation() {
        home("LSG1000031", consented = false)
        val page = started()!!
        val viewer = Robolectric.buildActivity(HtmlViewerActivity::class.java, page).setup().get()
        val webView = viewer.findViewById<WebView>(R.id.webview)
        // The consent address carries the chosen device as IDChiave and an LCID value. This
        // default-locale run expects 2057, and the ru-rRU run below expects 1049.
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/GDPR/Consent.aspx?IDChiave=LSG1000031&LCID=2057"))
        // No page actually loads, so the page-finished callback is fed the confirmation URL
        // directly. The viewer then has up to three seconds to finish.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://consent.example/GDPR/Confirmation.aspx")
        val end = System.currentTimeMillis() + 3000
        while (!viewer.isFinishing && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(viewer.isFinishing)
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    fun consentPageIsAskedInRussianOnARussianDevice() {
        home("LSG1000032", consented = false)
        assertTrue(started()!!.getStringExtra("html_url_arg")!!.endsWith("LCID=1049"))
    }

    @Test
    fun consentGivenOrAskedWithinTheHourOpensNothing() {
        // LSG1000041 is marked consented with GdprStandIn, and LSG1000042 has a consent call
        // recorded just now. consented = false keeps home() from marking the devices again.
        GdprStandIn.consented += "LSG1000041"
        GdprSharedPreferences.setLastGdprCallDate(app, "LSG1000042")
        val home = home("LSG1000041", "LSG1000042", consented = false)
        val end = System.currentTimeMillis() + 5000
        // Opening Home records a consent call for the chosen device, so canCallGdpr turns false.
        // The loop waits up to five seconds for that.
        while (GdprSharedPreferences.canCallGdpr(app, "LSG1000041") && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(GdprSharedPreferences.canCallGdpr(app, "LSG1000041"))

        val spinner = home.findViewById<Spinner>(R.id.devices_spinner)
        // Switching to LSG1000042, which was asked within the hour, must not open a consent page
        // either.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "LSG1000042" })
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence drains every intent started so far and stops at the first null. None of
        // them may be HtmlViewerActivity.
        generateSequence { shadowOf(app).nextStartedActivity }
            .forEach { assertNotEquals(HtmlViewerActivity::class.java.name, it.component!!.className) }
    }

    @Test
    fun editCompanySavesIt() {
        val home = home("LSG1000051")
        home.findViewById<View>(R.id.edit_company_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<EditText>(R.id.company_et).setText("Bianchi Freni")
        home.findViewById<EditText>(R.id.city_et).setText("Torino")
        home.findViewById<View>(R.id.save_button).performClick()
        val end = System.currentTimeMillis() + 5000
        // The save reaches the database off the main thread. The company is read through io every
        // 20 ms, for up to five seconds, until the new name appears.
        while (io { LeDB.getInstance(app).companyDao().getCompany() }?.name != "Bianchi Freni" && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("Torino", io { LeDB.getInstance(app).companyDao().getCompany() }?.city)
        shadowOf(Looper.getMainLooper()).idle()
        // The header shows the new name once the main looper has run the update.
        assertEquals("Bianchi Freni", home.findViewById<TextView>(R.id.company_title_tv).text)
    }
}
