/*
 * Shows a modal dialog fragment whose title, message, two optional buttons and positive-or-alert
 * style are gathered by the nested Builder and passed to the private constructor. onCreateDialog
 * turns those fields into a window. It inflates the layout, widens the window to 85% of the
 * display, picks an animation and hides each part whose value is missing. A button click runs its
 * delegate and then dismisses the fragment. When the fragment is re-created from saved state,
 * onCreate dismisses it at once, because the fields are then empty.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velnelin.laserexaminer.R

class CustomDialog private constructor(private val title: String?, private val message: String?,
                                       private val cancelButtonText: String?, private val cancelButtonDelegate: CustomDialogDelegate?,
                                       private val okButtonText: String?, private val okButtonDelegate: CustomDialogDelegate?,
                                       private val isPositive: Boolean): DialogFragment() {

  companion object {
    val TAG = this::class.qualifiedName
  }

  /**
   * For the fragment manager, which re-creates a shown dialog after a rotation or a process
   * restore. Texts and delegates are not kept, so the re-created dialog closes without showing.
   */
  constructor() : this(null, null, null, null, null, null, true)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Saved state exists only on re-creation. Turning off showsDialog before dismiss keeps the
    // fragment from putting up a window built from the null fields.
    if (savedInstanceState != null) {
      showsDialog = false
      dismiss()
    }
  }


  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    Log.d(TAG, String.format("Create %s", TAG))

    val context = context
    val activity = activity
    // Without a host the default dialog is returned, with none of the layout or settings below.
    if (context == null || activity == null)
      return super.onCreateDialog(savedInstanceState)

    val dialog = Dialog(context)
    val contentView = View.inflate(context, R.layout.dialog_custom, null)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(contentView)

    // width
    val displayMetrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
    val width = displayMetrics.widthPixels
    val wlp = WindowManager.LayoutParams()
    // Copying the current attributes first keeps every other window setting and changes only the
    // width. On a 1080-pixel-wide display the dialog becomes 918 pixels wide.
    wlp.copyFrom(dialog.window!!.attributes)
    wlp.width = (width * 0.85f).toInt()
    dialog.window!!.attributes = wlp

    // animation
    if (isPositive)
      dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
    else
      dialog.window!!.attributes.windowAnimations = R.style.AlertDialogAnimation

    // A transparent window background leaves the inflated layout as the only visible background.
    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // Back presses and outside touches do not close the dialog. The button handlers below do.
    isCancelable = false

    // texts
    val titleTV = contentView.findViewById<TextView>(R.id.title_text)
    // The check is true for null and for blank text, so a null or whitespace-only title is hidden
    // and only real text is shown.
    if (title?.isBlank() != false)
      titleTV.visibility = View.GONE
    else
      titleTV.text = title

    val messageTV = contentView.findViewById<TextView>(R.id.message_text)
    if (message?.isBlank() != false)
      messageTV.visibility = View.GONE
    else
      messageTV.text = message

    // cancel button
    val cancelButton = contentView.findViewById<Button>(R.id.cancel_button)
    // A button appears only when its text was set. With a null delegate the button still works and
    // just closes the dialog.
    if (cancelButtonText != null) {
      cancelButton.text = cancelButtonText
      cancelButton.setOnClickListener {
        cancelButtonDelegate?.onClickedButton()
        dismiss()
      }
    } else
      cancelButton.visibility = View.GONE

    // ok button
    val okButton = contentView.findViewById<Button>(R.id.ok_button)
    if (okButtonText != null) {
      okButton.text = okButtonText
      // The delegate runs first, then the dialog closes.
      okButton.setOnClickListener {
        okButtonDelegate?.onClickedButton()
        dismiss()
      }
    } else
      okButton.visibility = View.GONE

    // image
    val imageView = contentView.findViewById<ImageView>(R.id.alert_type_iv)
    imageView.visibility = if (isPositive) View.GONE else View.VISIBLE

    return dialog
  }


  /**
   * Holds the dialog's settings until build. Anything left unset stays null, which hides that
   * part, and isPositive defaults to true.
   */
  class Builder() {
    private var title: String? = null
    private var message: String? = null
    private var cancelButtonText: String? = null
    private var cancelButtonDelegate: CustomDialogDelegate? = null
    private var okButtonText: String? = null
    private var okButtonDelegate: CustomDialogDelegate? = null
    private var isPositive = true


    fun setTitle(title: String): Builder {
      this.title = title
      return this
    }

    fun setMessage(message: String): Builder {
      this.message = message
      return this
    }

    fun setCancelButton(text: String, action: CustomDialogDelegate?): Builder {
      cancelButtonText = text
      cancelButtonDelegate = action
      return this
    }

    fun setOkButton(text: String, action: CustomDialogDelegate?): Builder {
      okButtonText = text
      okButtonDelegate = action
      return this
    }

    fun setPositiveStatus(isPositive: Boolean): Builder {
      this.isPositive = isPositive
      return this
    }

    /**
     * Each call creates a new dialog from the values set so far.
     */
    fun build(): CustomDialog {
      return CustomDialog(
          title,
          message,
          cancelButtonText,
          cancelButtonDelegate,
          okButtonText,
          okButtonDelegate,
          isPositive
      )
    }
  }
}
