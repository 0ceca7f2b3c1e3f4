package com.velnelin.laserexaminer.app.wearProcedure.procedure

/**
 * Stateless shared callback with an empty body; invoking it changes nothing.
 */
object FewSecondsNoOp : () -> Unit {
    override fun invoke() {
        // nothing to do
    }
}
