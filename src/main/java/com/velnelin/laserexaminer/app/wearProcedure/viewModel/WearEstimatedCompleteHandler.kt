/*
 * Supplies a no-argument callback whose invoke does nothing, so completion passes silently.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

private object WearEstimatedCompleteHandler : Function0<Unit> {
    override fun invoke() {

    }
}
