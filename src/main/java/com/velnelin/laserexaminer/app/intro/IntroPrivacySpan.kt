/*
 * A clickable text span that holds an IntroActivity and, when tapped, logs under that activity's
 * tag and has the activity open the privacy document, drawing the text in the primary dark color
 * with an underline.
 */
package com.velnelin.laserexaminer.app.intro

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.velnelin.laserexaminer.R

class IntroPrivacySpan(private val activity: IntroActivity) : ClickableSpan() {


    override fun onClick(view: View) {
        Log.d(IntroActivity.TAG, "Clicked privacySpan")
        activity.showFacomPrivacy()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
        ds.isUnderlineText = true
    }
}
