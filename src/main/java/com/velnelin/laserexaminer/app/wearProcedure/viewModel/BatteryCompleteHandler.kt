package com.velnelin.laserexaminer.app.wearProcedure.viewModel

/**
 * Completion callback that changes no state and produces no output.
 */
internal val BatteryCompleteHandler: () -> Unit = {
    // Nothing to do on completion
}
