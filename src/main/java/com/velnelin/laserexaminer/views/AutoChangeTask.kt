/*
 * Runs on each timer tick, chooses a step multiplier from how long the button has been held, and
 * posts that step to the main thread.
 */
package com.velnelin.laserexaminer.views

import java.util.TimerTask

class AutoChangeTask(internal val picker: HorizontalNumberPicker) : TimerTask() {

    override fun run() {
        val multipliyer = when {
            // Held time is loopPeriod times ticks, so at 100 ms, tick 20 gives 2000 and multiplier
            // 2, and tick 40 gives 4000 and multiplier 6.
            picker.loopPeriod * (++picker.countLoop) >= 4000 -> 6
            picker.loopPeriod * picker.countLoop >= 2000 -> 2
            else -> 1
        }
        picker.mainHandler.post(AutoChangeRunnable(this, multipliyer))
    }
}
