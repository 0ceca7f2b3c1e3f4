/*
 * Records which license version the user accepted as an int in the default shared preferences. The
 * check compares the stored value against LATEST_VERSION, and a missing entry reads as 0.
 */
package com.velnelin.laserexaminer.app.license

import android.content.Context
import androidx.preference.PreferenceManager

object LicenseSharedPreferences {
    private const val FACOM_LATEST_VERSION: Int = 1
    private const val FACOM_LICENSE_VERSION_ACCEPT_KEY = "facom_licence_version_accept_key"

    private const val LATEST_VERSION: Int = 1
    private const val LICENSE_VERSION_ACCEPT_KEY = "licence_version_accept_key"

    private val TAG = this::class.java.simpleName

    fun hasUserAcceptedLatestLicenceVersion(context: Context): Boolean {
        val agreedLicenceVersion = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(LICENSE_VERSION_ACCEPT_KEY, 0)
        // The comparison is >=, so a stored value above the latest version also counts; with
        // LATEST_VERSION = 1, an absent key (0) gives false.
        return agreedLicenceVersion >= LATEST_VERSION
    }

    fun userAcceptLatestLicenceVersion(context: Context) {
        with(PreferenceManager.getDefaultSharedPreferences(context).edit()) {
            putInt(LICENSE_VERSION_ACCEPT_KEY, LATEST_VERSION)
            // apply() writes asynchronously, but the in-memory preferences are updated at once.
            apply()
        }
    }
}
