package com.velnelin.laserexaminer.app.wearProcedure.viewModel

/**
 * Completion of the procedure-completed stream performs no work.
 */
private object WearProcedureViewModelSubscribeToWearProcedureCompleted3 : Function0<Unit> {
    override fun invoke() {

    }
}
