/*
 * Stores and reads the device name in the app's default SharedPreferences under one fixed key.
 */
package com.velnelin.laserexaminer.db.device

import android.content.Context
import androidx.preference.PreferenceManager

object DeviceNameSharedPreferences {

    private const val DEVICE_NAME_KEY = "device_name_key"

    // An empty stored name means no name has been set.
    fun getDeviceName(context: Context): String? {
        val deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_NAME_KEY, "")
        return if (deviceName == "") null else deviceName
    }

    fun setDeviceName(context: Context, name: String) {
        // apply writes asynchronously and reports no result. Saving an empty name makes
        // getDeviceName return null again.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(DEVICE_NAME_KEY, name).apply()
    }
}
