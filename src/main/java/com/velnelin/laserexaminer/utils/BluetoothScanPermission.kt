/*
 * Picks the location permission that Bluetooth scanning depends on and checks it: fine location
 * from API 29 (Q) on, coarse location below. Both checks read permissionNeeded, so they always
 * test the same permission.
 */
package com.velnelin.laserexaminer.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object BluetoothScanPermission {

    val permissionNeeded: String
        get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        }

    fun permissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
            context,
            permissionNeeded
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns the system's show-rationale hint, which is false before the first request and after
     * a permanent denial.
     */
    fun canAskPermission(activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionNeeded)
    }
}
