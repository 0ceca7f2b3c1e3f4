package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.view.View
import android.widget.Button

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.mock.WearProcedureMockViewModel

/**
 * When the start button (on mock mode) is clicked call stopWaitFirstPhotoForMock on modelMock
 */
class MockStartButtonClickListener(private val fragment: WearProcedureFragment) : View.OnClickListener {
    /**
     * Does nothing unless the model is the mock view model; then it stops the first-photo wait and
     * hides the button.
     */
    override fun onClick(view: View?) {
        (fragment.model as? WearProcedureMockViewModel)?.run {
            stopWaitFirstPhotoForMock()
            fragment.requireView().findViewById<Button>(R.id.mock_start_button).visibility = View.GONE
        }
    }
}
