/*
 * Supplies the layout and fragment container that the base onboarding flow needs, and ends
 * onboarding by opening the home screen and finishing this activity along with those beneath it in
 * the task.
 */
package com.velnelin.laserexaminer.app.onboard

import android.content.Intent
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.home.HomeActivity

class OnboardActivity : OnboardBaseActivity() {

    override val containerViewID: Int
        get() = R.id.fragment_frame
    override val contentViewLayoutResource: Int
        get() = R.layout.activity_onboard

    override fun onOnboardFinished() {
        // Clear navigation stack and go to
        // HomeActivity.
        val intent = Intent(applicationContext, HomeActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }
}
