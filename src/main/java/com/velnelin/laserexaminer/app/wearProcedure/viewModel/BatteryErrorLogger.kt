/*
 * Logs battery errors at error level; a null message prints as empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log

internal val BatteryErrorLogger: (Throwable) -> Unit = {
    Log.e(WearProcedureViewModel.TAG, "batteryDisposable error: ${it.localizedMessage ?: ""}")
}
