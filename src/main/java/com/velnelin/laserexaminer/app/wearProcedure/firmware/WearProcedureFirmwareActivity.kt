/*
 * Runs the firmware step of the wear procedure. It hosts FirmwareFragment for the device named in
 * the launch intent, receives that fragment's delegate callbacks, and ends with a result for the
 * caller. A successful update swaps in FirmwareCompleteFragment, and a failure shows an error
 * dialog. RESULT_CANCELED comes only from the failure dialog, while skipping, completing or
 * confirming a stop all return RESULT_OK. alertDialog holds whichever dialog is open so a later
 * callback can dismiss it.
 */
package com.velnelin.laserexaminer.app.wearProcedure.firmware

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment
import com.velnelin.laserexaminer.app.firmware.FirmwareFragmentDelegate
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate

class WearProcedureFirmwareActivity: AppCompatActivity(), FirmwareFragmentDelegate {

    private var alertDialog: CustomDialog? = null

    companion object {
        private const val DEVICE_NAME_KEY = "DEVICE_NAME_KEY"

        /**
         * The device name extra is needed: without DEVICE_NAME_KEY, onCreate adds no fragment and
         * the frame stays empty.
         */
        fun createIntent(context: Context, deviceName: String): Intent {
            val intent = Intent(context, WearProcedureFirmwareActivity::class.java)
            intent.putExtra(DEVICE_NAME_KEY, deviceName)
            return intent
        }

        val TAG = WearProcedureFirmwareActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wear_procedure_firmware)

        intent?.getStringExtra(DEVICE_NAME_KEY)?.let {
            // After recreation the fragment manager has already restored FirmwareFragment under
            // its tag, so only the delegate is reattached. Adding a new fragment here would stack
            // a second instance.
            if (savedInstanceState != null) {
                (supportFragmentManager.findFragmentByTag(FirmwareFragment.TAG) as? FirmwareFragment)?.setDelegate(this)
                return@let
            }
            val fragment = FirmwareFragment.getInstance(it)
            fragment.setDelegate(this)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, fragment, FirmwareFragment.TAG)
                    .addToBackStack(FirmwareFragment.TAG).commit()
        }
    }

    override fun onBackPressed() {
        // The completed check comes first, so back on the final screen finishes the activity
        // rather than asking to stop an update that is already done.
        when {
            //If the FirmwareCompleteFragment is in the stack, we assume the firmware procedure is completed
            supportFragmentManager.fragments.any{it.tag == FirmwareCompleteFragment.TAG} -> onFirmwareProcedureCompleted()
            // While the update screen is shown, back asks for confirmation instead of popping the
            // back stack.
            supportFragmentManager.fragments.any{it.tag == FirmwareFragment.TAG} -> {
                alertDialog =
                        CustomDialog.Builder()
                                .setMessage(getString(R.string.stop_procedure_question))
                                .setCancelButton(getString(R.string.yes_finish), object: CustomDialogDelegate {
                                    // Confirming tells the running fragment to stop before the
                                    // activity returns RESULT_OK. The "no, continue" button has no
                                    // delegate here.
                                    override fun onClickedButton() {
                                        (supportFragmentManager.fragments.firstOrNull { it.tag == FirmwareFragment.TAG } as? FirmwareFragment)?.onProcedureStopped()
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                                })
                                .setOkButton(getString(R.string.no_continue), null)
                                .build()
                alertDialog?.show(supportFragmentManager, TAG)
            }
            else -> super.onBackPressed()
        }
    }

    override fun onFirmwareProcedureFinished(success: Boolean) {
        // Closes a pending stop confirmation so it cannot act on a procedure that has already
        // ended.
        alertDialog?.dismiss()

        if (success) {
            // The completion screen gets its own back-stack entry, and onBackPressed recognises it
            // by FirmwareCompleteFragment.TAG.
            supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.fragment_frame, FirmwareCompleteFragment(), FirmwareCompleteFragment.TAG)
                    .addToBackStack(FirmwareCompleteFragment.TAG).commit()
        } else {
            onFirmwareProcedureError()
        }
    }

    private fun onFirmwareProcedureError() {
        // If the firmware update failed, we show an error message
        //dismiss older dialog
        alertDialog?.dismiss()

        // Any earlier dialog was dismissed first, so only this error dialog stays on screen, and
        // its button is the one path that returns RESULT_CANCELED.
        alertDialog =
                CustomDialog.Builder()
                        .setPositiveStatus(false)
                        .setTitle(getString(R.string.firmware_update_failed))
                        .setOkButton(getString(R.string.ok_dialog), object: CustomDialogDelegate {
                            override fun onClickedButton() {
                                setResult(Activity.RESULT_CANCELED)
                                finish()
                            }
                        })
                        .build()
        alertDialog?.show(supportFragmentManager, TAG)
    }

    override fun onFirmwareProcedureSkipped() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * This is public because FirmwareCompleteFragment calls it from its button, and onBackPressed
     * calls it once that screen is in the stack.
     */
    fun onFirmwareProcedureCompleted() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
