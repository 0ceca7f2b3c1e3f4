/*
 * Callback for a laser, named by its serial, connecting or disconnecting.
 */
package com.velnelin.laserexaminer.industry4.connectionWatcher

interface LaserExaminerConnectionWatcher {
    fun onConnectionStatusChanged(laserSerial: String, isConnected: Boolean)
}
