package com.velnelin.laserexaminer.industry4.connectionWatcher

import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class LaserExaminerConnectionWatcherImpl(private val gateway: TexaIndustry4Gateway) :
    LaserExaminerConnectionWatcher {

    override fun onConnectionStatusChanged(laserSerial: String, isConnected: Boolean) {
        // Returns before the gateway is told. The call runs on the IO dispatcher, and its result
        // is never awaited.
        GlobalScope.async(Dispatchers.IO) {
            if (isConnected)
                gateway.connectedToDevice(laserSerial)
            else
                gateway.disconnectedFromDevice(laserSerial)
        }
    }
}
