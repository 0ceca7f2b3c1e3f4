/*
 * Publishes whether the GPS location provider is enabled, and opens the system location settings
 * so the user can turn it on. The constructor reads the current state at once and registers a
 * receiver for provider changes. Subscribers to status therefore get the latest value when they
 * subscribe, and every later change after that. The receiver is unregistered only when the object
 * is finalized.
 */
package com.velnelin.laserexaminer.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.provider.Settings
import android.util.Log

import io.reactivex.subjects.BehaviorSubject

import javax.inject.Inject

class LocationModuleManager @Inject constructor(private val context: Context) {

    /**
     * Replays the most recent GPS state to each new subscriber.
     */
    val status = BehaviorSubject.create<Boolean>()

    private val mLocationManager: LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
    private val mGPSReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context,intent: Intent) = when (intent.action) {
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                updateGPSStatus()
            }
            else -> {

            }
        }
    }

    init {
        updateGPSStatus()
        context.registerReceiver(mGPSReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
    }

    fun enableModule() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
            // Required because context may not be an Activity; starting an activity from such a
            // context needs a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    private fun updateGPSStatus() {
        try {
            // A missing location service counts as disabled.
            val gpsState = mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            mapNewStatus(gpsState)
            Log.i(TAG, "Location Module status changed: $gpsState")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun mapNewStatus(enabled: Boolean) {
        status.onNext(enabled)
    }

    private fun stopObserveLocationStatus(){
        try {
            context.unregisterReceiver(mGPSReceiver)
        } catch (ignored: Exception) {
        }
    }

    protected fun finalize() {
        stopObserveLocationStatus()
    }

    companion object {

        private val TAG = LocationModuleManager::class.java.simpleName
    }
}
