/*
 * Decides whether the app should still ask to be exempted from battery optimization, and builds
 * the system request for it. The flag stored under TAG defaults to true and is cleared when
 * getIgnoreBatteryIntent builds the request, so mustRequestIgnoreBattery returns true only until
 * the first intent is made. Below API 23 nothing is asked, and the app counts as already exempt.
 */
package com.velnelin.laserexaminer.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.preference.PreferenceManager

object BatteryOptimizationUtils {

    /**
     * Preference key for the one-time request flag.
     */
    private val TAG = BatteryOptimizationUtils::class.qualifiedName

    fun mustRequestIgnoreBattery(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TAG, true)
        } else
            false
    }

    fun isIgnoringBatteryOptimization(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageName = context.packageName
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(packageName)
        } else
            true
    }

    fun getIgnoreBatteryIntent(context: Context): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TAG, false).apply()

            val intent = Intent()
            val packageName = context.packageName
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:$packageName")

            return intent
        } else
            null
    }
}
