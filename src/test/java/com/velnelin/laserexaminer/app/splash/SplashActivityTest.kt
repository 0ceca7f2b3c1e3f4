/*
 * Robolectric tests of where SplashActivity leads: an update dialog when AppUpdateStandIn
 * publishes a newer version, otherwise the licence screen, then the intro and company form, or
 * Home for a known device. Each test starts the splash and follows the routing with nextStarted,
 * which polls the shadow application's next started intent while idling the main looper, and open,
 * which checks that intent's target before building that activity. Before every test version
 * 1.0.0, build 1, is published, so only tests that publish 1.1.0 see the dialog. Process-wide
 * WorkManager and database singletons are cleared before the class and after each test; the other
 * test classes reuse this reset.
 */
package com.velnelin.laserexaminer.app.splash

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.access.AccessActivity
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.intro.IntroActivity
import com.velnelin.laserexaminer.app.license.AcceptLicenseActivity
import com.velnelin.laserexaminer.app.license.LicenseSharedPreferences
import com.velnelin.laserexaminer.app.onboard.OnboardActivity
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.db.report.ReportRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import androidx.work.impl.WorkManagerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AppUpdateStandIn
import standin.WebStandIn
import kotlin.concurrent.thread

/** The start, from LEApplication and the launcher activity, against the update feed on the web stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * A getter, so each access reads the application Robolectric made for the running test instead
     * of one captured when the object was built.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun feed() {
        AppUpdateStandIn.start()
        // The baseline version: updateDialog publishes 1.1.0 with build 2 to make a newer one
        // appear.
        AppUpdateStandIn.publish("1.0.0", 1)
    }

    /** The gateway sets WorkManager up once per process; each test's application sets it up again. */
    @After
    fun resetWorkManager() = forgetProcessState()

    companion object {
        /** Also the database and its repositories, which each test's application opens in its own folder. */
        @BeforeClass
        @JvmStatic
        fun forgetProcessState() {
            // Clears the delegate and, by reflection, the private default instance, so the next
            // application can initialise WorkManager again.
            WorkManagerImpl.setDelegate(null)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            // Each of these classes has a static field named instance. An open LeDB is closed
            // before its field is set to null, while the repositories fail the LeDB cast and are
            // only set to null, so all of them are rebuilt against the next database.
            listOf(LeDB::class.java, ReportRepository::class.java, LEDeviceRepository::class.java, CompanyRepository::class.java).forEach {
                it.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as? LeDB)?.close(); set(null, null) }
            }
        }
    }

    /**
     * Tries for up to 10 seconds, idling the main looper before each try so posted work runs, and
     * returns the first non-null value. The 20 ms sleep lets background threads progress; on
     * timeout an AssertionError fails the test.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Each call consumes one intent from the shadow application's queue, so successive calls see
     * successive screens.
     */
    private fun nextStarted(): Intent = waitFor { shadowOf(app).nextStartedActivity }

    /**
     * Fails when the intent targets another activity, then builds the expected one from that same
     * intent.
     */
    private fun <A : Activity> open(type: Class<A>, intent: Intent): A {
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** [turned]: the screen is turned while it asks, and asks again. */
    private fun updateDialog(turned: Boolean = false): Dialog {
        // A higher version and build than the baseline published in feed.
        AppUpdateStandIn.publish("1.1.0", 2)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Looks the dialog up through the fragment tagged SplashActivity.TAG in the current
        // activity, so after a recreate it is found in the new activity's fragment manager.
        val dialog = { waitFor { (splash.get().supportFragmentManager.findFragmentByTag(SplashActivity.TAG) as? DialogFragment)?.dialog } }
        if (turned) {
            dialog()
            // The first lookup waits until the dialog shows before the activity is recreated; the
            // second lookup then returns the dialog of the recreated activity.
            splash.recreate()
        }
        return dialog()
    }

    /** Off the main thread, as Room wants. */
    private fun <T> db(query: (LeDB) -> T): T {
        // Runs the query on a new thread and join waits for it; the unchecked cast lets a nullable
        // T come back as null.
        var result: T? = null
        thread { result = query(LeDB.getInstance(app)) }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun aNewerVersionAsksToUpdateAndOpensTheDownload() {
        // OK is expected to start an ACTION_VIEW intent to the download path of the version just
        // published.
        updateDialog().findViewById<Button>(R.id.ok_button).performClick()
        val download = nextStarted()
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("${WebStandIn.BASE_URL}/app-update/download/1.1.0", download.dataString)
    }

    @Test
    fun remindMeLaterGoesOn() {
        val asked = updateDialog(turned = true)
        // After the rotation exactly one dialog is showing, the one from the recreated activity,
        // so the first dialog did not stay on screen as well.
        assertEquals(listOf(asked), ShadowDialog.getShownDialogs().filter { it.isShowing })
        asked.findViewById<Button>(R.id.cancel_button).performClick()
        // Reminding later goes on to licence acceptance, as a start without an update would.
        assertEquals(AcceptLicenseActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun withoutUpdateTheLicenceComesAndAcceptingItGoesOn() {
        // Only the baseline version is published here, so the splash goes straight to licence
        // acceptance.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val license = open(AcceptLicenseActivity::class.java, nextStarted())
        val accept = license.findViewById<Button>(R.id.accept_license_button)
        // The accept button is hidden before the licence text has been scrolled and both boxes
        // ticked.
        assertEquals(View.GONE, accept.visibility)

        license.findViewById<View>(R.id.webview).scrollTo(0, 1)
        license.findViewById<View>(R.id.user_license_first).performClick()
        // One of the two checkboxes alone leaves accept disabled.
        assertFalse(accept.isEnabled)
        license.findViewById<View>(R.id.user_license_second).performClick()
        accept.performClick()

        // Acceptance is stored in preferences, and the intro is started next.
        assertTrue(LicenseSharedPreferences.hasUserAcceptedLatestLicenceVersion(app))
        assertEquals(IntroActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun introLeadsToTheCompanyFormWhoseSaveStoresTheCompanyAndOpensPairing() {
        db { it.companyDao().removeCurrentCompany() } // the database outlives earlier tests' apps
        // With the licence already accepted, the splash skips the licence screen and starts the
        // intro.
        LicenseSharedPreferences.userAcceptLatestLicenceVersion(app)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val intro = open(IntroActivity::class.java, nextStarted())
        intro.findViewById<Button>(R.id.start_button).performClick()
        val access = open(AccessActivity::class.java, nextStarted())
        val save = access.findViewById<Button>(R.id.save_button)

        // Saving with both fields empty still goes on to onboarding but stores no company.
        save.performClick()
        assertEquals(OnboardActivity::class.java.name, nextStarted().component?.className)
        assertNull(db { CompanyRepository.getInstance(it.companyDao()).getCurrentCompany() })

        // With both fields filled in, the same save stores their values as name and city of the
        // current company.
        access.findViewById<EditText>(R.id.company_et).setText("Officina Verdi")
        access.findViewById<EditText>(R.id.city_et).setText("Parma")
        save.performClick()
        assertEquals(OnboardActivity::class.java.name, nextStarted().component?.className)
        val company: Company? = db { CompanyRepository.getInstance(it.companyDao()).getCurrentCompany() }
        assertEquals("Officina Verdi", company?.name)
        assertEquals("Parma", company?.city)
    }

    @Test
    fun aKnownDeviceOpensHome() {
        LicenseSharedPreferences.userAcceptLatestLicenceVersion(app)
        // A stored device whose SSID is also the selected device name is what sends the splash to
        // Home.
        db { LEDeviceRepository.getInstance(it.leDeviceDao()).insertNewDevice(LEDevice("LSG1000123")) }
        DeviceNameSharedPreferences.setDeviceName(app, "LSG1000123")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, nextStarted().component?.className)
        assertTrue(splash.isFinishing) // so going back from the next screen does not route again
    }
}
