/*
 * Reuses the onboarding flow of OnboardBaseActivity to add a device, giving it its own layout and
 * fragment container and closing without animation when onboarding finishes.
 */
package com.velnelin.laserexaminer.app.settings

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity

class AddNewDeviceActivity : OnboardBaseActivity() {

    override fun onOnboardFinished() {
        finish()
        overridePendingTransition(0, 0)
    }

    override val contentViewLayoutResource: Int get() {
        return (R.layout.activity_add_new_device)
    }

    override val containerViewID: Int get() {
        return (R.id.fragment_frame)
    }
}
