/*
 * Throttles calls per device name by keeping the time of the last call in default shared
 * preferences. setLastGdprCallDate records that time, and canCallGdpr compares it with the current
 * time.
 */
package com.velnelin.laserexaminer.gdpr

import android.content.Context

import androidx.preference.PreferenceManager

import java.util.Date

object GdprSharedPreferences {
    private val TAG = this::class.java.simpleName
    private const val GDPR_BASE_KEY = "gdpr_key"

    /**
     * For device "L1" the key is "gdpr_key-L1", so each device keeps its own timestamp.
     */
    private fun createKey(deviceName: String) = "$GDPR_BASE_KEY-$deviceName"

    fun setLastGdprCallDate(context: Context, deviceName: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val date = Date()
        val key = createKey(deviceName)
        sharedPref.putLong(key, date.time)
        sharedPref.apply()
    }

    // Allowed once at least an hour has passed since the last recorded call
    fun canCallGdpr(context: Context, deviceName: String): Boolean {
        val key = createKey(deviceName)
        // A device with no recorded call reads as 0, so its call is allowed.
        val deviceTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L)
        val now = Date().time
        // The time is in epoch milliseconds and the test is strict: last call at 1000000 and now
        // at 4600000 differ by exactly 3600000, which gives false.
        return now - deviceTime > 3600000
    }
}
