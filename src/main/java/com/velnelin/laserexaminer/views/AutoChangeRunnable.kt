/*
 * Applies one auto-repeat step on the main thread, moving the task's picker up or down by
 * whichever flag is set.
 */
package com.velnelin.laserexaminer.views

internal class AutoChangeRunnable(private val task: AutoChangeTask, private val multiplier: Int) : Runnable {
    override fun run() {
        when {
            task.picker.mAutoIncrement -> task.picker.changeValue(true, multiplier)
            task.picker.mAutoDecrement -> task.picker.changeValue(false, multiplier)
        }
    }
}
