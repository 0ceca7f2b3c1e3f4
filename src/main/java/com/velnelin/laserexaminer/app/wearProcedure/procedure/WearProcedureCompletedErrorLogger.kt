/*
 * Logs a Throwable at error level with a procedureWearCompletedSubject prefix; a null message logs
 * as empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

internal object WearProcedureCompletedErrorLogger : (Throwable)->Unit{

    override fun invoke(p1: Throwable) {
        Log.e(WearProcedureFragment.TAG, "procedureWearCompletedSubject error: ${p1.localizedMessage ?: ""}")
    }
}
