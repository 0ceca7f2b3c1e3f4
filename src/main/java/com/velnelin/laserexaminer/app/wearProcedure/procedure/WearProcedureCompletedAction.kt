/*
 * A do-nothing callback: invoking it has no effect and returns Unit.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

internal object WearProcedureCompletedAction : ()->Unit{

    override fun invoke() = Unit
}
