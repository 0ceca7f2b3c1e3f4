/*
 * Receives the final wear result for one estimate reference and writes it back into the view
 * model. On success it sets wear and status on the pending single estimation or on the stored
 * estimate for that reference. It then republishes that estimate through the live data. For a
 * single estimation, it also resets that state and emits the procedure-completed event. On
 * failure, unless the procedure has already completed, it records a network error and publishes a
 * null estimate.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.util.Log
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

class FinalWearCallback(private val reference: WearEstimateReference, private val viewModel: WearProcedureViewModel) :
    WearProcedureService.FinalWearDelegate {
    override fun onFinalWear(success: Boolean, wear: Double, status: FinalWearResponse.Status) {
        Log.d(WearProcedureViewModel.TAG, "onFinalWear success $success wear $wear status $status")

        if (success) {
            val wearEstimate = if (viewModel.singleEstimationRequested) {
                viewModel.singleEstimation
            } else {
                viewModel.wearEstimated[reference]
            }

            wearEstimate?.let {
                it.wear = wear
                it.status = status

                viewModel.wearEstimated[reference] = it
                // Assigning value directly requires the main thread, so this callback must be
                // delivered there.
                viewModel.wearEstimatedLiveData.value = Pair(reference, it)

                if (viewModel.singleEstimationRequested) {
                    viewModel.singleEstimation = WearEstimate()
                    viewModel.singleEstimationRequested = false
                    viewModel.currentWearEstimateReference = null
                    viewModel.laserExaminerRx.procedureWearCompletedSubject.onNext(viewModel.wearProcedureType)
                }
            }
        } else if (viewModel.wearProcedureStatus != WearProcedureStatusEnum.COMPLETED) {
            viewModel.wearProcedureStatus = WearProcedureStatusEnum.FINAL_WEAR_NETWORK_ERROR
            viewModel.wearEstimatedLiveData.value = Pair(reference, null)
        }
    }
}
