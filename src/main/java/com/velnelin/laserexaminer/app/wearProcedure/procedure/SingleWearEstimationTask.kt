package com.velnelin.laserexaminer.app.wearProcedure.procedure

import java.util.TimerTask

/**
 * Enables end procedure button. Executes a Runnable in the ui thread in order to change the alpha value of a Button
 */
class SingleWearEstimationTask(private val fragment: WearProcedureFragment) : TimerTask() {
    override fun run() {
        // View changes must run on the UI thread; does nothing when the fragment has no activity.
        fragment.activity?.runOnUiThread(
            SingleWearEstimationRunnable(fragment)
        )
    }
}
