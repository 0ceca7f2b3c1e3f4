/*
 * Shows the license document in a LicenseWebView and keeps the acceptance controls disabled until
 * that view reports, through the Listener callback, that its bottom has been reached, either by
 * the user scrolling or by the skip button's animated scroll. After that, both check boxes must be
 * checked before the accept button is enabled. Accepting stores the latest license version and
 * then opens either the home screen or the intro screen, depending on the flag passed to
 * getIntent.
 */
package com.velnelin.laserexaminer.app.license

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.intro.IntroActivity
import com.velnelin.laserexaminer.utils.LaserExaminerDocument
import java.util.Locale

class AcceptLicenseActivity : AppCompatActivity(), LicenseWebView.Listener {
    private var goToHomeAfterAccept = false

    private lateinit var skipButton: Button
    private lateinit var webView: LicenseWebView
    private lateinit var firstAcceptLicense: View
    private lateinit var secondAcceptLicense: View
    private lateinit var firstCheckBox: CheckBox
    private lateinit var secondCheckBox: CheckBox
    private lateinit var acceptButton: Button


    companion object {
        private const val GO_TO_HOME_ARG = "start_configuration_arg"

        fun getIntent(context: Context, goToHome: Boolean): Intent {
            val intent = Intent(context, AcceptLicenseActivity::class.java)
            intent.putExtra(GO_TO_HOME_ARG, goToHome)
            return intent
        }

        private val TAG = this::class.qualifiedName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accept_license)

        // A missing extras bundle gives a null flag, which is logged and treated as false; if the
        // bundle exists but lacks the key, getBoolean itself returns false.
        intent.extras?.getBoolean(GO_TO_HOME_ARG).let { flag ->
            flag ?: Log.e(TAG, "No goToHome flag!")
            goToHomeAfterAccept = flag ?: false
        }

        // Find the WebView by its ID.
        webView = findViewById(R.id.webview)
        // The listener is set before loading, so a bottom-reached event from the first scroll is
        // not lost.
        webView.listener = this
        // Load the license document into the WebView.
        webView.loadUrl(LaserExaminerDocument.LICENSE.getPath(this, Locale.getDefault()))

        firstAcceptLicense = findViewById(R.id.user_license_first)
        // Each control stays disabled here until onBottomReached enables it.
        firstAcceptLicense.isEnabled = false

        secondAcceptLicense = findViewById(R.id.user_license_second)
        secondAcceptLicense.isEnabled = false

        firstCheckBox = findViewById(R.id.user_license_first_cb)
        firstCheckBox.isEnabled = false

        secondCheckBox = findViewById(R.id.user_license_second_cb)
        secondCheckBox.isEnabled = false

        // Tapping the row toggles its check box in code, since the row click does not reach the
        // check box.
        firstAcceptLicense.setOnClickListener {
            firstCheckBox.isChecked = !firstCheckBox.isChecked
            onCheckBoxClicked()
        }

        secondAcceptLicense.setOnClickListener {
            secondCheckBox.isChecked = !secondCheckBox.isChecked
            onCheckBoxClicked()
        }

        // The check box has already toggled itself by the time this listener runs, so only the
        // accept state needs updating.
        firstCheckBox.setOnClickListener {
            onCheckBoxClicked()
        }

        secondCheckBox.setOnClickListener {
            onCheckBoxClicked()
        }

        acceptButton = findViewById(R.id.accept_license_button)
        acceptButton.isEnabled = false
        acceptButton.visibility = View.GONE
        acceptButton.setOnClickListener {
            // The acceptance is saved before navigating, so a later
            // hasUserAcceptedLatestLicenceVersion check already sees it.
            LicenseSharedPreferences.userAcceptLatestLicenceVersion(applicationContext)

            val intent = if (goToHomeAfterAccept) {
                Intent(applicationContext, HomeActivity::class.java)
            } else {
                Intent(applicationContext, IntroActivity::class.java)
            }
            startActivity(intent)
            // This finishes this activity and those below it in the task, so Back cannot return to
            // the license screen.
            finishAffinity()
        }

        acceptButton.typeface = ResourcesCompat.getFont(this, R.font.title_font)

        skipButton = findViewById(R.id.skip_button)
        skipButton.setOnClickListener {
            // The skip button is hidden and disabled so that it cannot restart the animation while
            // it runs.
            skipButton.alpha = 0f
            skipButton.isEnabled = false

            val scrollAmount = webView.getScrollRange()
            // Scale the 2 second full-scroll duration to the remaining distance
            val durationInMillis = ((scrollAmount - webView.scrollY) * 2000 / scrollAmount).toLong()

            // Animating scrollY moves the web view through its own scroll handling, which is what
            // triggers onBottomReached.
            ObjectAnimator.ofInt(
                webView, "scrollY",
                scrollAmount
            ).apply {
                duration = durationInMillis
            }.start()
        }
    }

    /**
     * The accept button is enabled at full opacity only when both boxes are checked; otherwise it
     * is disabled and dimmed to 0.25.
     */
    private fun onCheckBoxClicked() {
        if (firstCheckBox.isChecked && secondCheckBox.isChecked) {
            acceptButton.isEnabled = true
            acceptButton.animate().alpha(1f)
        } else {
            acceptButton.isEnabled = false
            acceptButton.animate().alpha(0.25f)
        }
    }

    /**
     * A false value is ignored, so once the controls are revealed they stay enabled.
     */
    override fun onBottomReached(isReached: Boolean, view: View) {
        if (isReached) {
            skipButton.visibility = View.GONE
            firstAcceptLicense.visibility = View.VISIBLE
            firstAcceptLicense.isEnabled = true

            firstCheckBox.visibility = View.VISIBLE
            firstCheckBox.isEnabled = true

            secondAcceptLicense.visibility = View.VISIBLE
            secondAcceptLicense.isEnabled = true

            secondCheckBox.visibility = View.VISIBLE
            secondCheckBox.isEnabled = true

            acceptButton.isEnabled = false
            acceptButton.visibility = View.VISIBLE
            // The button appears already dimmed and disabled until onCheckBoxClicked sees both
            // boxes checked.
            acceptButton.alpha = 0.25f
        }
    }
}
