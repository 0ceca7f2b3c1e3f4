/*
 * Callback through which the device list reports which device was tapped.
 */
package com.velnelin.laserexaminer.app.settings.list

interface DeviceClickListener {
    fun onDeviceClick(deviceName: String)
}
