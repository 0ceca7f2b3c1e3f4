package com.velnelin.laserexaminer.app.html

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.velnelin.laserexaminer.R
import java.util.Timer
import java.util.TimerTask

/**
 * The HTML viewer controller.
 */
class HtmlViewerActivity : AppCompatActivity() {

    /**
     * The handler of the TimerTask in-charge of shutting down the activity after a certain amount of
     * time.
     */
    private val timer: Timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html_viewer)

        val webView: WebView = findViewById(R.id.webview)

        intent.apply {
            when {
                // Only the first-URL extra is required; without it the activity logs an error and
                // closes at once.
                hasExtra(HTML_FIRST_URL_ARG) -> {
                    // The URL to the first HTML page.
                    val firstPageUrl = getStringExtra(HTML_FIRST_URL_ARG)
                    // The URL to the last HTML page.
                    val lastPageUrl = getStringExtra(HTML_LAST_URL_ARG)

                    // With no last URL, as from the single-URL getIntent, no client is installed
                    // and the viewer never closes itself.
                    lastPageUrl?.let {
                        webView.webViewClient = object : WebViewClient() {
                            // The finished URL must equal the last URL exactly, so the same page
                            // reached under a different address does not trigger the close.
                            override fun onPageFinished(view: WebView, url: String) {
                                super.onPageFinished(view, url)
                                // On the last page
                                if (url == lastPageUrl) {
                                    // We wait 1 second and close the activity
                                    timer.schedule(object : TimerTask() {
                                        // Runs on the Timer's own thread, not the UI thread, one
                                        // second after the last page finishes.
                                        override fun run() {
                                            // End the viewer activity
                                            finish()
                                        }
                                    }, 1000)
                                }
                            }
                        }
                    }

                    // The client is set before loading, so the first page is also checked, which
                    // closes the viewer when first and last URL are the same.
                    webView.loadUrl(firstPageUrl)
                }
                else -> {
                    Log.e(TAG, "First html url is not in intent extra!")
                    this@HtmlViewerActivity.finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // Drops any pending close task so finish() is not run after the activity is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    companion object {

        private val TAG = HtmlViewerActivity::class.java.simpleName

        private const val HTML_FIRST_URL_ARG = "html_url_arg"
        private const val HTML_LAST_URL_ARG = "last_html_url_arg"

        /**
         * @return An intent to this activity with the given URLs.
         */
        fun getIntent(
            context: Context,
            firstHtmlUrl: String,
            lastHtmlUrl: String
        ): Intent {
            val intent = Intent(context, HtmlViewerActivity::class.java)

            intent.putExtra(HTML_FIRST_URL_ARG, firstHtmlUrl)
            intent.putExtra(HTML_LAST_URL_ARG, lastHtmlUrl)

            return intent
        }

        /**
         * @return An intent to this activity with the given URL.
         */
        fun getIntent(
            context: Context,
            htmlUrl: String
        ): Intent {
            val intent = Intent(context, HtmlViewerActivity::class.java)

            // No last-URL extra is set, so the viewer stays open.
            intent.putExtra(HTML_FIRST_URL_ARG, htmlUrl)

            return intent
        }
    }

}
