/*
 * One row of the device list, holding a device name and a firmware version.
 */
package com.velnelin.laserexaminer.app.settings.list

data class DeviceItem (val deviceName: String, val firmwareVersion: String)
