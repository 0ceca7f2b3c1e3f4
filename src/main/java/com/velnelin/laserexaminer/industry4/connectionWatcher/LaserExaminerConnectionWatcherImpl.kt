/*
 * Forwards laser connection changes to the Industry 4 gateway. A true flag calls connectedToDevice
 * and a false flag calls disconnectedFromDevice, each in its own background coroutine.
 */
package com.velnelin.laserexaminer.industry4.connectionWatcher

import android.util.Log
import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LaserExaminerConnectionWatcherImpl(private val gateway: TexaIndustry4Gateway) :
    LaserExaminerConnectionWatcher {

    override fun onConnectionStatusChanged(laserSerial: String, isConnected: Boolean) {
        // Returns before the gateway is told. The call runs on the IO dispatcher, and a failure
        // is logged.
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            Log.e("LaserExaminerConnectionWatcher", "Gateway not told of $laserSerial: ${e.localizedMessage ?: ""}")
        }) {
            // Each change runs in a separate GlobalScope coroutine that is tied to no lifecycle,
            // so two changes made close together may reach the gateway in either order.
            if (isConnected)
                gateway.connectedToDevice(laserSerial)
            else
                gateway.disconnectedFromDevice(laserSerial)
        }
    }
}
