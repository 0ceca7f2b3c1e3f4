/*
 * Logs any throwable at error level under WearProcedureViewModel's tag, with empty text for a null
 * localized message.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log

private object SetupWearErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        Log.e(WearProcedureViewModel.TAG, "setupWearDisposable error: ${t.localizedMessage ?: ""}")
    }
}
