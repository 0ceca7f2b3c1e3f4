/*
 * Declares four no-argument callbacks that the factory passes to each view model it builds.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

interface WearProcedureViewModelDelegate {

    fun onRequestScanOn()
    fun onRequestBluetoothOn()
    fun onFirmwareAvailable()
    fun onExitWearProcedureCompleted()

}
