/*
 * Logs a Throwable at error level under the fragment's tag; a null message logs as empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

internal object FewSecondsErrorLogger : (Throwable)->Unit{

    override fun invoke(p1: Throwable) {
        Log.e(WearProcedureFragment.TAG, "remainingSecondsSubject error: ${p1.localizedMessage ?: ""}")
    }
}
