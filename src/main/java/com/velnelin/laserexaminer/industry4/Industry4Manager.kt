/*
 * Declares what the app passes on to an Industry 4 side: reports to sync with an optional firmware
 * version, laser connection changes, the start and end of command processing, and per-transaction
 * command results.
 */
package com.velnelin.laserexaminer.industry4

import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminerlib.core.FirmwareVersion

interface Industry4Manager {
    fun syncReport(completeReport: CompleteReport, firmwareVersion: FirmwareVersion?)
    fun onConnectionStatusChanged(laserSerial: String, isConnected: Boolean)
    fun beginCommandProcessing(laserSerial : String)
    fun endCommandProcessing()
    fun addCommandResponse(deviceId : String, transactionID : String, success : Boolean, message : String)
}
