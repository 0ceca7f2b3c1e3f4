/*
 * Shows a dialog for writing a note about one wear estimate. getInstance packs the reference, wear
 * score, status and optional existing note into the fragment arguments, and onCreateDialog reads
 * them back to build the view. The dialog sizes itself to the screen, colours the brake or tyre
 * image at the estimate's corner and shows the score. A live character counter follows the text.
 * Saving hands the text to the delegate set through setDelegate, if there is one, and then
 * dismisses.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

class NoteDialogFragment : DialogFragment() {

    /**
     * Nullable, so tapping save without a delegate still dismisses the dialog, but the note is not
     * passed anywhere.
     */
    private var delegate: NoteDelegate? = null
    /**
     * Both lateinit views are assigned in onCreateDialog, before the watcher or updateTextCounter
     * reads them.
     */
    private lateinit var editTextView: EditText
    private lateinit var textCounter: TextView

    fun setDelegate(delegate: NoteDelegate) {
        this.delegate = delegate
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        Log.d(TAG, String.format("Create %s", TAG))
        val context = context
        val activity = activity
        // If the fragment has no context or activity, the plain dialog from super is returned
        // without the note layout.
        if (context != null && activity != null) {
            val dialog = Dialog(context)
            val view = View.inflate(context, R.layout.dialog_create_note, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(view)


            val displayMetrics = DisplayMetrics()
            val wm = activity.windowManager
            wm.defaultDisplay.getMetrics(displayMetrics)
            val with = displayMetrics.widthPixels
            val lp = WindowManager.LayoutParams()
            val window = dialog.window!!
            lp.copyFrom(window.attributes)
            // The width is 85% of the display width, so 1080 px becomes 918 px.
            lp.width = (with * 0.85F).toInt()
            window.attributes = lp
            window.attributes.windowAnimations = R.style.DialogAnimation

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            textCounter = view.findViewById(R.id.text_counter)
            val textInputLayout: TextInputLayout = view.findViewById(R.id.note_text_input_layout)
            // This limit is set on the input layout, and updateTextCounter shows the same
            // MAX_CHARACTERS in its own counter text.
            textInputLayout.setCounterMaxLength(MAX_CHARACTERS)

            editTextView = view.findViewById(R.id.note_et)
            // The watcher is attached before setText puts in the existing note, so that call also
            // runs afterTextChanged.
            listenToEditTextChange()

            val arguments = arguments
            val existingNote = arguments?.getString(EXISTING_NOTE_KEY)

            // The reference is rebuilt from the string that getInstance stored with toString, and
            // it is null when the argument is absent.
            val wersEstimateReference =
                arguments?.getString(REFERENCE_KEY)?.let {
                    WearEstimateReference.getReferenceFromString(
                        it
                    )
                }
            existingNote?.let {
                editTextView.setText(it)
            }
            // The counter is set here as well, which covers the case of no existing note, where no
            // text change fires.
            updateTextCounter(existingNote?.length ?: 0)
            val saveButton = view.findViewById<Button>(R.id.save_button)
            saveButton.typeface = ResourcesCompat.getFont(context, R.font.title_font)
            saveButton.setOnClickListener {
                delegate?.let {
                    // If there is no reference, the typed text is dropped and the dialog is still
                    // dismissed.
                    if (wersEstimateReference != null) {
                        it.onNoteSaved(wersEstimateReference, editTextView.text.toString())
                    }
                }
                dismiss()
            }
            // valueOf throws if the stored string does not match a constant name exactly.
            val status = arguments?.getString(STATUS_KEY)?.let { FinalWearResponse.Status.valueOf(it) }
            // Bundle.getDouble returns 0.0 for a missing key, so wear is null only when the whole
            // arguments bundle is null.
            val wear = arguments?.getDouble(WEAR_KEY)
            // If any value is missing, the image and score keep their layout defaults and only an
            // error is logged, while the dialog is still returned.
            if ((wersEstimateReference != null) &&
                (status != null) &&
                (wear != null)) {
                setupViews(view, wersEstimateReference, status, wear)
            } else {
                Log.e(TAG, "Some variables are not set in arguments!")
            }
            return dialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    private fun setupViews(mainView: View, wersEstimateReference: WearEstimateReference, status: FinalWearResponse.Status, wear: Double) {
        val wearPosition = wersEstimateReference.position
        val wearType = wersEstimateReference.wearType
        // Only the image view at the estimate's position is changed, and the other three keep
        // whatever the layout gives them.
        val selectedImageView: ImageView = mainView.findViewById(getImageViewId(wearPosition))
        selectedImageView.setImageResource(getWearResourceId(wearType, status))
        // Discs on the right side turn 270 degrees, and every other case, right tyres included,
        // turns 90.
        selectedImageView.rotation = if (wersEstimateReference.wearType == WearType.DISC &&
            wersEstimateReference.position.isRight()) 270F else 90F

        val scoreTextView = mainView.findViewById<TextView>(R.id.score_tv)
        // The score is formatted with one decimal in the default locale, so 3.46 shows as "3.5",
        // with a comma in locales that use one.
        scoreTextView.text = String.format("%.1f", wear)
    }

    /**
     * The when covers all four positions with no else branch.
     */
    private fun getImageViewId(wearPosition: WearPosition): Int {
        return when (wearPosition) {
            WearPosition.FRONT_LEFT -> R.id.front_left_iv
            WearPosition.REAR_LEFT -> R.id.rear_left_iv
            WearPosition.FRONT_RIGHT -> R.id.front_right_iv
            WearPosition.REAR_RIGHT -> R.id.rear_right_iv
        }
    }

    /**
     * Status picks the colour: green for OK, orange for WARNING, red for DANGER. Only DISC gets
     * the brake drawable, and every other wear type gets the tyre silhouette.
     */
    private fun getWearResourceId(wearType: WearType, status: FinalWearResponse.Status): Int {
        return when (status) {
            FinalWearResponse.Status.OK -> if (wearType == WearType.DISC) {
                R.drawable.brake_green
            } else {
                R.drawable.tire_silouett_white_green
            }
            FinalWearResponse.Status.WARNING -> if (wearType == WearType.DISC) {
                R.drawable.brake_orange
            } else {
                R.drawable.tire_silouette_white_orange
            }
            FinalWearResponse.Status.DANGER -> if (wearType == WearType.DISC) {
                R.drawable.brake_red
            } else {
                R.drawable.tire_silouette_white_red
            }
        }
    }

    private fun listenToEditTextChange() {
        editTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                updateTextCounter(editTextView.text.length)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                //no action
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                //no action
            }
        })
    }

    /**
     * A length of zero clears the counter, and 37 characters shows "37 / 120".
     */
    private fun updateTextCounter(textSize: Int) {
        textCounter.text = if (textSize > 0) {
            String.format("%d / %d", textSize, MAX_CHARACTERS)
        } else {
            ""
        }
    }

    companion object {
        private val TAG = NoteDialogFragment::class.java.simpleName
        private const val EXISTING_NOTE_KEY = "existing_note_key"
        private const val REFERENCE_KEY = "reference_key"
        private const val WEAR_KEY = "wear_key"
        private const val STATUS_KEY = "status_key"
        private const val MAX_CHARACTERS = 120

        /**
         * Callers create the fragment through this factory so that onCreateDialog finds its
         * arguments. A null note is stored as null, which leaves the field empty.
         */
        fun getInstance(
            wearEstimateReference: WearEstimateReference,
            wear: Double,
            status: FinalWearResponse.Status,
            exisitingNote: String?
        ): NoteDialogFragment {
            return NoteDialogFragment().also {
                val bundle = Bundle()
                bundle.putString(REFERENCE_KEY, wearEstimateReference.toString())
                bundle.putDouble(WEAR_KEY, wear)
                bundle.putString(STATUS_KEY, status.toString())
                bundle.putString(EXISTING_NOTE_KEY, exisitingNote)
                it.arguments = bundle
            }
        }
    }
}
