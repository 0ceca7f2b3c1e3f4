package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.content.Context

import java.util.TimerTask

/**
 * TimerTask that represents the task that presents the tutorial that explains that the procedure has been completed.
 */
class ProcedureCompletedTutorialTask(private val context: Context, private val fragment: WearProcedureFragment) :
    TimerTask() {
    override fun run() {
        // Timer threads can't touch views, so this runs on the UI thread; with no activity nothing
        // is shown or saved.
        fragment.activity?.runOnUiThread {
            fragment.viewExtension?.showProcedureCompletedTutorial()

            // save that it was presented
            WearProcedureSharedPreferences.setProcedureCompletedTutorialPresented(context)
        }
    }
}
