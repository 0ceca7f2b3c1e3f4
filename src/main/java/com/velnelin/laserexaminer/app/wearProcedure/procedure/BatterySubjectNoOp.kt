package com.velnelin.laserexaminer.app.wearProcedure.procedure

/**
 * Stateless callback for batterySubject; invoking it has no effect.
 */
object BatterySubjectNoOp : () -> Unit {
    override fun invoke() {
        // nothing to do
    }
}
