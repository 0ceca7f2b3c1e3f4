/*
 * Forwards every click on the view it is set on to the fragment's showFacomPrivacy.
 */
package com.velnelin.laserexaminer.app.settings.list

import android.view.View

internal class FacomPrivacyClickListener(private val fragment: DeviceListFragment) :
    View.OnClickListener {
    override fun onClick(view: View) = fragment.showFacomPrivacy()
}
