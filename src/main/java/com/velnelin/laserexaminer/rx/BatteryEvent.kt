/*
 * Battery charge percentage paired with whether the device is connected.
 */
package com.velnelin.laserexaminer.rx

data class BatteryEvent(
    val batteryPercent: Float,
    val isConnected: Boolean
)
