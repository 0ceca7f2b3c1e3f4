/*
 * Callback that a dialog button runs on click, before dismissing.
 */
package com.velnelin.laserexaminer.views

interface CustomDialogDelegate {

  fun onClickedButton()
}
