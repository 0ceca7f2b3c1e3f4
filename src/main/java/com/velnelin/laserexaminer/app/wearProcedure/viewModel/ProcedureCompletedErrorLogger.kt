/*
 * Logs any throwable at error level under WearProcedureViewModel's tag, writing empty text when
 * its localized message is null.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log

private object ProcedureCompletedErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(t: Throwable) {
        Log.e(WearProcedureViewModel.TAG, "laserExaminerRx.procedureWearCompletedSubject ERROR: ${t.localizedMessage ?: ""}")
    }
}
