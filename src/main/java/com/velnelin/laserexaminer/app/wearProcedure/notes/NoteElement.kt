/*
 * Pairs a wear status with whether a note has been recorded.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

data class NoteElement(val status: FinalWearResponse.Status, val isNoted: Boolean)
