/*
 * Callbacks telling a host that the firmware procedure finished or was skipped.
 */
package com.velnelin.laserexaminer.app.firmware

interface FirmwareFragmentDelegate {
    fun onFirmwareProcedureFinished(success: Boolean)
    fun onFirmwareProcedureSkipped()
}
