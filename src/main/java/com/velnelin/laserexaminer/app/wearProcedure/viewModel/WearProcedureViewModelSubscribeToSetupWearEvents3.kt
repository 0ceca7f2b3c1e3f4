package com.velnelin.laserexaminer.app.wearProcedure.viewModel

/**
 * Completion of the setup-wear stream needs no follow-up work.
 */
private object WearProcedureViewModelSubscribeToSetupWearEvents3 : Function0<Unit> {
    override fun invoke() {

    }
}
