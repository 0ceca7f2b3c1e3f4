/*
 * Sets up the intro screen, where a styled "more information" text opens an external sales-network
 * page and a start button moves on to AccessActivity with a slide animation. The layout is
 * inflated first, then each view is looked up by id and changed: the start button's label is
 * rewritten by replaceLeSubstrings and given the title font, and the privacy text view is hidden.
 * showFacomPrivacy is internal so that IntroPrivacySpan can open the localized privacy document
 * through this activity.
 */
package com.velnelin.laserexaminer.app.intro

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.access.AccessActivity
import com.velnelin.laserexaminer.utils.LaserExaminerDocument
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import java.util.Locale

/**
 * The controller of the Intro page.
 */
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // More information textview
        val moreInformation: Spanned = HtmlCompat.fromHtml(
            getString(R.string.more_info), HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Situational span that allows for the textView to be clickable :/
        val content = SpannableString(moreInformation)

        // The span runs from index 0 to the full length of the parsed text, so a tap anywhere on
        // it opens the link, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out
        // of the span.
        content.setSpan(object : ClickableSpan() {

            // Replaces the default link styling, so the text is drawn in the primary dark color
            // with an underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(this@IntroActivity, R.color.colorPrimaryDark)
                ds.isUnderlineText = true
            }

            override fun onClick(view: View) {
                val uri = Uri.parse(SALES_NETWORK_URL)
                val intent = Intent(
                    Intent.ACTION_VIEW, uri
                )

                // If no installed app handles ACTION_VIEW for this URI, startActivity throws
                // ActivityNotFoundException.
                startActivity(intent)
            }

        }, 0, moreInformation.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.give_more_information).text = content
        findViewById<TextView>(R.id.give_more_information).isClickable = true
        // LinkMovementMethod passes touches on to the ClickableSpan; without it the text is styled
        // but taps do nothing.
        findViewById<TextView>(R.id.give_more_information).movementMethod =
            LinkMovementMethod.getInstance()
        // A transparent highlight stops the selection color from showing behind the text when it
        // is pressed.
        findViewById<TextView>(R.id.give_more_information).highlightColor = Color.TRANSPARENT

        // Hide privacy button
        findViewById<TextView>(R.id.privacy_tv).visibility = View.GONE

        // IMPORTANT BUTTON PRESS
        findViewById<Button>(R.id.start_button).setOnClickListener {

            // PROCEED TO NEXT PAGE
            val intent = Intent(applicationContext, AccessActivity::class.java)
            startActivity(intent)
            // Called right after startActivity so the slide animation applies to this transition.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        }

        findViewById<Button>(R.id.start_button).text =
            replaceLeSubstrings(findViewById<Button>(R.id.start_button).text.toString())

        // Set the typeface to `title_font` in res/font
        val typeface = ResourcesCompat.getFont(this, R.font.title_font)

        findViewById<Button>(R.id.start_button).typeface = typeface

    }

    /**
     * Opens the privacy document path for the device's default locale with a view intent.
     */
    internal fun showFacomPrivacy() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(LaserExaminerDocument.PRIVACY.getPath(this, Locale.getDefault()))
            )
        )
    }

    override fun onBackPressed() {
        this@IntroActivity.finish()
    }

    companion object {
        /**
         * Inside the companion object, this is the companion itself, so TAG is the qualified name
         * of IntroActivity.Companion.
         */
        val TAG = this::class.qualifiedName
        private const val SALES_NETWORK_URL = "https://www.vendor.example/sales-network"
    }
}
