/*
 * Callback that delivers a note's text together with its wear entry key.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import com.velnelin.laserexaminer.model.WearEstimateReference

interface NoteDelegate {

    fun onNoteSaved(wearEstimateReference: WearEstimateReference, text: String)
}
