/*
 * Pairs the text of a showcase overlay with the view it points at.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.view.View

data class ShowCaseViewWrapper(val contextText: String, val targetView: View)
