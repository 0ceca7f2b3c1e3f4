/*
 * Tests HtmlViewerActivity on its own under a plain Application, so none of the app's startup work
 * runs. The viewer loads the URL it is given and finishes only when a page with the confirmation
 * URL finishes loading.
 */
package com.velnelin.laserexaminer.app.home

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeTest {

    /**
     * Waits up to five seconds, idling the main looper between 20 ms sleeps so posted work can
     * run. On timeout it returns quietly and leaves the verdict to the caller's assertion.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theConsentPageClosesOnTheConfirmationUrl() {
        val confirmation = "https://consent.example/GDPR/Confirmation.aspx"
        // The intent carries both the page to load and the URL whose arrival closes the viewer.
        val intent = HtmlViewerActivity.getIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1/consent", confirmation)
        val viewer = Robolectric.buildActivity(HtmlViewerActivity::class.java, intent).setup().get()
        val webView = viewer.findViewById<WebView>(R.id.webview)
        assertEquals("http://127.0.0.1/consent", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1/consent?step=2")
        // An intermediate page of the same site must not close the viewer, even after 1.2 seconds
        // and an idle.
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewer.isFinishing)
        shadowOf(webView).webViewClient.onPageFinished(webView, confirmation)
        waitFor { viewer.isFinishing }
        assertTrue(viewer.isFinishing)
    }
}
