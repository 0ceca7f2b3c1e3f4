/*
 * Makes the end procedure button fully opaque and clickable. It touches views, so it must run on
 * the UI thread.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.widget.Button

import com.velnelin.laserexaminer.R

class SingleWearEstimationRunnable(private val fragment: WearProcedureFragment) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<Button>(R.id.end_procedure_button).alpha = 1f
        fragment.requireView().findViewById<Button>(R.id.end_procedure_button).isClickable = true
    }
}
