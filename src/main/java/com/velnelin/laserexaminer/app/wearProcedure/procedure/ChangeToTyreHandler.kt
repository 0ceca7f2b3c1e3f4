/*
 * Reacts to each change-to-tyre emission. In manual go-to-tyres mode it waits two seconds, then
 * runs a ChangeToTyreTask, which switches the view to the tyres on the UI thread. In automatic
 * mode it only logs.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.util.Log

import com.velnelin.laserexaminer.rx.Irrelevant

import java.util.Timer
import java.util.TimerTask

/**
 * Observes changeToTyreSubject.
 * In manual go-to-tyres mode, schedules the change of the view to the tyres after the disk wear estimation
 */
class ChangeToTyreHandler(private val fragment: WearProcedureFragment) : (Irrelevant) -> Unit {
    override fun invoke(irrelevant: Irrelevant) {
        Log.d(
            WearProcedureFragment.TAG,
            "Change to tyre. It's automatic? ${!fragment.model.isManualGoToTyresMode()}"
        )

        if (fragment.model.isManualGoToTyresMode()) {
            Log.d(
                WearProcedureFragment.TAG,
                "Wait ${2} seconds at the end of the disks wear estimation before going to tyres"
            )

            // Each emission gets its own Timer. The finally block cancels it, which ends its
            // background thread even if the task throws.
            val timer = Timer()
            val task = ChangeToTyreTask(
                fragment
            )
            timer.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        task.run()
                    } finally {
                        timer.cancel()
                    }
                }
            }, 2000L)
        }
    }
}
