/*
 * Logs remaining-seconds errors at error level; a null message prints as empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log

internal val RemainingSecondsErrorLogger: (Throwable) -> Unit = {
    Log.e(WearProcedureViewModel.TAG, "remainingSecondsSubject error: ${it.localizedMessage ?: ""}")
}
