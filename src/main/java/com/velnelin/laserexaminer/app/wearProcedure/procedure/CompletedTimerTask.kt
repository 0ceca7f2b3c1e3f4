package com.velnelin.laserexaminer.app.wearProcedure.procedure

import java.util.TimerTask

/**
 * Re-enables the question button and ends the tutorial on the UI thread when the timer fires
 */
class CompletedTimerTask(private val extension: WearProcedureViewExtension) : TimerTask() {

    override fun run() {
        // The timer thread must not touch views. If the fragment has no activity, nothing happens.
        extension.fragment.activity?.runOnUiThread {
            extension.questionButton.isEnabled = true
            extension.tutorialInProgress = false
        }
    }

}
