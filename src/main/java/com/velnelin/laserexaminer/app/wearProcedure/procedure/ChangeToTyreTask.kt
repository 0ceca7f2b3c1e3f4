/*
 * Timer task that, on the UI thread, resets the view to the tyres and moves the model to the tyres
 * in fast check.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import java.util.TimerTask

/**
 * TimerTask to change the fragments views
 */
class ChangeToTyreTask(private val fragment: WearProcedureFragment) : TimerTask() {
    override fun run() {
        // When the fragment has no activity, nothing runs.
        fragment.activity?.runOnUiThread {
            fragment.viewExtension?.resetToTyre()
            fragment.model.goToTyresInFastCheck()
        }
    }

}
