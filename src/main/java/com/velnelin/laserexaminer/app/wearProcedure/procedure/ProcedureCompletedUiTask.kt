package com.velnelin.laserexaminer.app.wearProcedure.procedure

import java.util.TimerTask

/**
 * TimerTask that enables the interaction with the wear views. The result depends on whether the current WearProcedure is FAST_CHECK.
 */
class ProcedureCompletedUiTask(private val fragment: WearProcedureFragment) : TimerTask() {
    override fun run() {
        // Posts to the UI thread; does nothing when the fragment has no activity.
        fragment.activity?.runOnUiThread(ProcedureCompletedWearEnableRunnable(fragment))
    }
}
