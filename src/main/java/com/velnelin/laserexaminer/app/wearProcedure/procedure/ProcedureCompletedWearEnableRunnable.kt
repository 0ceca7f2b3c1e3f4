package com.velnelin.laserexaminer.app.wearProcedure.procedure

import com.velnelin.laserexaminer.model.WearProcedureType

import kotlin.collections.toList

/**
 * Runnable that enables the interaction with the wear views of the estimated references. The result depends on whether the current WearProcedure is FAST_CHECK.
 */
class ProcedureCompletedWearEnableRunnable(private val fragment: WearProcedureFragment) : Runnable {
    override fun run() {
        // Only types present in wearEstimated get enabled; an empty map yields an empty list.
        val types = fragment.model.wearEstimated.keys.toList()
        // Any other procedure type passes false.
        val isFastCheck = (fragment.model.wearProcedureType == WearProcedureType.FAST_CHECK)

        fragment.viewExtension?.enableWearViewsInteraction(elements = types, fastCheck = isFastCheck)
    }
}
