/*
 * Error callback that logs change-to-tyre subject failures, using an empty message when none
 * exists.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

object ChangeToTyreErrorLogger : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        Log.e(WearProcedureFragment.TAG, "changeToTyreSubject error: ${it.localizedMessage ?: ""}")
    }
}
