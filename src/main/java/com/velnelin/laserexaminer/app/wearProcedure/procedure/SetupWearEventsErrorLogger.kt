/*
 * Logs a Throwable at error level with a setupWearProcedureSubject prefix; a null message logs as
 * empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

internal object SetupWearEventsErrorLogger : (Throwable)->Unit{

    override fun invoke(p1: Throwable) {
        Log.e(WearProcedureFragment.TAG, "setupWearProcedureSubject error: ${p1.localizedMessage ?: ""}")
    }
}
