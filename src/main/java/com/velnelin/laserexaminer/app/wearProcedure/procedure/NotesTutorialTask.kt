package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.content.Context

import java.util.TimerTask

/**
 * TimerTask that represent the task that presents the tutorial that explains how it works the Notes
 */
class NotesTutorialTask(private val context: Context, private val fragment: WearProcedureFragment) :
    TimerTask() {
    override fun run() {
        // Timer threads must not touch views; if the fragment has no activity, the tutorial is
        // neither shown nor recorded.
        fragment.activity?.runOnUiThread {
            fragment.viewExtension?.showNotesTutorial()

            // save that it was presented
            WearProcedureSharedPreferences.setNotesTutorialPresented(context)
        }
    }
}
