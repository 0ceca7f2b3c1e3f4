/*
 * DialogFragment that shows a non-cancellable progress popup with an optional title, a message and
 * a progress bar. Callers create it through newInstance, which packs the values into the fragment
 * arguments. onCreateDialog reads those arguments back when the dialog is built. setProgress
 * switches the bar to determinate mode and relies on onCreateDialog having already assigned the
 * lateinit progressBar.
 */
package com.velnelin.laserexaminer.views

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velnelin.laserexaminer.R

class ProgressDialog : DialogFragment() {
    private lateinit var progressBar: ProgressBar

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, "Create %s".format(TAG))
        val context = context
        val activity = activity
        // On this early return the custom layout is never inflated and progressBar is never
        // assigned. Calling setProgress afterwards would throw
        // UninitializedPropertyAccessException.
        if (context == null || activity == null) {
            return super.onCreateDialog(savedInstanceState)
        }

        val dialog = Dialog(context)
        val layout = View.inflate(context, R.layout.dialog_progress, null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)

        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        val width = metrics.widthPixels
        val parameters = WindowManager.LayoutParams()
        parameters.copyFrom(dialog.window!!.attributes)

        // The dialog takes 85% of the screen width, for example 918 px on a 1080 px wide display.
        parameters.width = (width * 0.85f).toInt()

        dialog.window!!.attributes = parameters
        dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Set on the fragment, so the back button and outside touches do not dismiss the dialog;
        // it must be dismissed in code.
        setCancelable(false)

        val titleTextView = layout.findViewById<TextView>(R.id.title_text)

        val title = arguments?.getString(TITLE_KEY)
        val message = arguments?.getString(MESSAGE_KEY) ?: ""
        // Missing arguments fall back to no title, an empty message and an indeterminate bar.
        val isIndeterminate = arguments?.getBoolean(INDETERMINATE_KEY) ?: true

        // A null, empty or whitespace-only title hides the title view instead of showing a blank
        // line.
        if (!title.isNullOrBlank())
            layout.findViewById<TextView>(R.id.title_text).text = title
        else
            titleTextView.visibility = View.GONE

        layout.findViewById<TextView>(R.id.message_text).text = message
        progressBar = layout.findViewById(R.id.progress_bar) as ProgressBar

        progressBar.isIndeterminate = isIndeterminate
        if (!isIndeterminate)
            progressBar.progress = 0

        return dialog
    }

    fun setProgress(progress: Int) {
        progressBar.isIndeterminate = false
        progressBar.progress = progress
    }

    companion object {

        private const val TITLE_KEY = "TITLE"
        private const val MESSAGE_KEY = "MESSAGE"
        private const val INDETERMINATE_KEY = "INDETERMINATE"
        /**
         * Inside the companion object, this refers to the companion itself, so TAG is the
         * companion's qualified name and ends in "ProgressDialog.Companion".
         */
        val TAG = this::class.qualifiedName

        fun newInstance(title: String?, message: String, isIndeterminate: Boolean = true): ProgressDialog {
            return ProgressDialog().apply {
                arguments = Bundle().apply {
                    putString(TITLE_KEY, title)
                    putString(MESSAGE_KEY, message)
                    putBoolean(INDETERMINATE_KEY, isIndeterminate)
                }
            }
        }
    }
}
