/*
 * Logs a Throwable at error level with a connectionStatus prefix; a null message logs as empty.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

internal object NetworkStatusErrorLogger : (Throwable)->Unit{

    override fun invoke(p1: Throwable) {
        Log.e(WearProcedureFragment.TAG, "connectionStatus error: ${p1.localizedMessage ?: ""}")
    }
}
