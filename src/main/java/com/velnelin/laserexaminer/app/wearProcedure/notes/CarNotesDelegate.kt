/*
 * Receives the key of a tapped wear element in the car diagram.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import com.velnelin.laserexaminer.model.WearEstimateReference

interface CarNotesDelegate {

    fun onElementClicked(wearEstimateReference: WearEstimateReference)
}
