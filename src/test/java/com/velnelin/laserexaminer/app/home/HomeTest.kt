package com.velnelin.laserexaminer.app.home

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import com.velnelin.laserexaminer.gdpr.GdprAPI
import com.velnelin.laserexaminer.gdpr.GdprAPIConverter
import com.velnelin.laserexaminer.gdpr.GdprSharedPreferences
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
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import standin.GdprStandIn
import standin.WebStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeTest {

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
        val intent = HtmlViewerActivity.getIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1/consent", confirmation)
        val viewer = Robolectric.buildActivity(HtmlViewerActivity::class.java, intent).setup().get()
        val webView = viewer.findViewById<WebView>(R.id.webview)
        assertEquals("http://127.0.0.1/consent", shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1/consent?step=2")
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewer.isFinishing)
        shadowOf(webView).webViewClient.onPageFinished(webView, confirmation)
        waitFor { viewer.isFinishing }
        assertTrue(viewer.isFinishing)
    }

    private val api: GdprAPI = Retrofit.Builder().baseUrl(GdprStandIn.start() + "/")
        .addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(GdprAPIConverter())
        .build().create(GdprAPI::class.java)

    @Test
    fun consentDueHandsTheConsentPageOnOnceAnHour() {
        val app = RuntimeEnvironment.getApplication()
        val viewModel = HomeViewModel(app, api)
        val pages = mutableListOf<String>()
        viewModel.setGdprDelegate(object : GdprDelegate {
            override fun onGdprUrl(konfortName: String, url: String) { pages += url }
        })
        viewModel.checkGdpr("LSG1000001")
        waitFor { pages.isNotEmpty() }
        assertEquals(listOf("${WebStandIn.BASE_URL}/GDPR/Consent.aspx?IDChiave=LSG1000001&LCID=2057"), pages)

        // Asked within the hour: no call. Consent given: the answer is "-" and nothing opens.
        viewModel.checkGdpr("LSG1000001")
        GdprStandIn.consented += "LSG1000002"
        viewModel.checkGdpr("LSG1000002")
        waitFor { !GdprSharedPreferences.canCallGdpr(app, "LSG1000002") }
        assertFalse(GdprSharedPreferences.canCallGdpr(app, "LSG1000002"))
        assertEquals(1, pages.size)
    }
}
