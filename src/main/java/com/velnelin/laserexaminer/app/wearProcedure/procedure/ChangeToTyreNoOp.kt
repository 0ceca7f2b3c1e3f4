package com.velnelin.laserexaminer.app.wearProcedure.procedure

/**
 * Stateless callback for changeToTyreSubject; invoking it has no effect.
 */
object ChangeToTyreNoOp : () -> Unit {
    override fun invoke() {
        // nothing to do
    }
}
