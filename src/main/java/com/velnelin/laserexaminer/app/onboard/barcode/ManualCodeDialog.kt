/*
 * Shows a dialog that the user cannot cancel, where they type a serial code by hand and pass it to
 * a Delegate. The host sets the delegate with setDelegate before showing the dialog.
 * onCreateDialog builds a plain Dialog from the inflated layout and sizes and styles its window.
 * The OK button forwards the uppercase text and closes the dialog, while Cancel only closes it.
 */
package com.velnelin.laserexaminer.app.onboard.barcode

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.utils.replaceLeSubstrings

class ManualCodeDialog : DialogFragment() {

    /**
     * Receives the raw typed text when OK is pressed; nothing here trims or validates it.
     */
    interface Delegate {
        fun onSerialDevice(deviceName: String)
    }

    private var delegate: Delegate? = null

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, String.format("Create %s", TAG))

        if (delegate == null) {
            Log.e(TAG, "Delegate is null!")
        }

        // Without a host activity or context the custom dialog cannot be built, so the default
        // DialogFragment dialog is returned instead.
        val activity = activity ?: return super.onCreateDialog(savedInstanceState)
        val context = context ?: return super.onCreateDialog(savedInstanceState)

        val dialog = Dialog(context)

        val view = View.inflate(context, R.layout.dialog_manual_code, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)

        // set dialog widths
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val displayWidth = metrics.widthPixels
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        // The width is 85% of the screen width in pixels, so 1080 px gives 918 px; copying the
        // existing attributes first keeps everything except the width.
        val dialogWindowWidth = (displayWidth * 0.85f).toInt()
        layoutParams.width = dialogWindowWidth
        dialog.window!!.attributes = layoutParams

        // set animations
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation

        // set transparency
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps do not close the dialog, so only the two buttons dismiss
        // it.
        setCancelable(false)

        val serialNumberEditText = view.findViewById<EditText>(R.id.serial_number_edit_text)
        // Letters become uppercase as they are typed, which suits the uppercase-only serial
        // patterns the fragment checks.
        serialNumberEditText.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        view.findViewById<View>(R.id.ok_button).setOnClickListener {
            // With no delegate set, OK just closes the dialog and the typed text is dropped.
            if (delegate != null) {
                delegate!!.onSerialDevice(serialNumberEditText.text.toString())
            }
            dialog.dismiss()
        }

        val messageTextView = view.findViewById<TextView>(R.id.message_text)
        messageTextView.text = messageTextView.text.toString().replaceLeSubstrings()

        view.findViewById<View>(R.id.cancel_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        return dialog
    }

    companion object {
        val TAG = this::class.qualifiedName
    }
}
