/*
 * Robolectric tests of the device settings screen reached through Walk.settings. The first test
 * stores a second device with limits outside the pickers' ranges and waits until both devices are
 * listed. It then opens that device, checks that the limits stored for it were replaced, raises
 * the tyre acquisition count by one and saves, and expects the list to return. The second test
 * invokes the one clickable span in the licence text and checks which file HtmlViewerActivity
 * loads. After each test the process-wide WorkManager and database singletons are cleared, so the
 * next test's application sets them up again.
 */
package com.velnelin.laserexaminer.app.settings

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import com.velnelin.laserexaminer.app.onboard.Walk
import com.velnelin.laserexaminer.app.settings.list.DeviceListFragment
import com.velnelin.laserexaminer.app.splash.SplashActivityTest
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminerlib.core.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device settings, opened from Home after the app's start. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsStartTest {

    @After
    fun resetWorkManager() = SplashActivityTest.forgetProcessState()

    /**
     * Matches a row by the end of its name text, so a label with more text before the SSID still
     * matches. Only rows the RecyclerView has attached are searched, and null is returned until
     * the row is bound, which the polling below relies on.
     */
    private fun row(list: RecyclerView, ssid: String): View? =
        list.children.firstOrNull { it.findViewById<TextView>(R.id.device_item_name_tv).text.endsWith(ssid) }

    /**
     * Reads the stored device again on each call, so polling sees later saves; the !! fails the
     * test when no device has that SSID.
     */
    private fun device(ssid: String) = Walk.io { Walk.devices().getDeviceBySSID(ssid) }!!

    /** The list shows the devices; opening one clamps a stored limit outside its picker's range, an edit is saved. */
    @Test
    fun listShowsTheDevicesAndAnEditedOneIsSaved() {
        // The database outlives earlier tests' apps: only this test's devices, so that all rows fit on the screen.
        Walk.io { LeDB.getInstance(RuntimeEnvironment.getApplication()).openHelper.writableDatabase.execSQL("DELETE FROM device_table") }
        // Both limits lie outside their pickers' ranges: opening this device is expected to store
        // a tyre limit of 6 instead of 8 and a front disc limit of 0.1 instead of 0.05.
        Walk.io { Walk.devices().insertNewDevice(LEDevice("LE001100012", tyreLimit = 8f, frontDiscLimit = 0.05f)) }
        val settings = Walk.settings(null, "LE001100011")
        val list = settings.findViewById<RecyclerView>(R.id.device_list_recycler_view)
        // Rows can appear after the screen opens, so both are polled for rather than checked once.
        awaitMain { row(list, "LE001100011") != null && row(list, "LE001100012") != null }

        row(list, "LE001100012")!!.performClick()
        // The clamped value is expected to be written to the database, not just shown, which is
        // why the stored device is polled.
        awaitMain { device("LE001100012").tyreLimit == 6f }
        assertEquals(0.1f, device("LE001100012").frontDiscLimit)
        // One tap on plus of the tire acquisition picker; after saving, the stored tyreIterations
        // is expected to become 2.
        settings.findViewById<View>(R.id.tire_acquisition_picker).findViewById<View>(R.id.plus_button).performClick()
        settings.findViewById<View>(R.id.save_settings_button).performClick()
        awaitMain { device("LE001100012").tyreIterations == 2 }
        // Saving is expected to put the device list back into the fragment frame.
        awaitMain { settings.supportFragmentManager.findFragmentById(R.id.fragment_frame) is DeviceListFragment }
    }

    @Test
    fun theLicenceOpensInTheHtmlViewer() {
        // The licence text must carry exactly one clickable span, since single() fails otherwise;
        // its onClick is invoked directly on the text view.
        val licence = Walk.settings(null, "LE001100021").findViewById<TextView>(R.id.user_licence_tv)
        (licence.text as Spanned).getSpans(0, licence.text.length, ClickableSpan::class.java).single().onClick(licence)
        val viewer = Walk.open(HtmlViewerActivity::class.java)
        // Only the end of the loaded URL is compared, so the check does not depend on the scheme
        // or base the file is loaded from.
        assertTrue(shadowOf(viewer.findViewById<WebView>(R.id.webview)).lastLoadedUrl.endsWith("/privacy/License_en-GB.html"))
    }
}
