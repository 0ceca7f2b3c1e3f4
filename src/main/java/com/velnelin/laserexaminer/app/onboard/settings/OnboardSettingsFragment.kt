/*
 * Lets the user set acquisition counts and wear limits for one device during onboarding, reading
 * and writing them through the host OnboardBaseActivity's viewModel. onViewCreated sets the picker
 * ranges and loads the stored values. It clamps any stored limit that is out of range, saving once
 * if any changed, and fills the title and instructions with the device name. Two click paths copy
 * the five picker values back into the viewModel: the acquisition order row then calls goToOrder,
 * and the save button calls onSettingCompleted. startPosition and clockwise are copied from the
 * viewModel and only choose the order text in updateAcquisitionOrderUI.
 */
package com.velnelin.laserexaminer.app.onboard.settings

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.utils.WearUtils
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.HorizontalNumberPicker
import com.velnelin.laserexaminerlib.core.WearPosition

class OnboardSettingsFragment : Fragment() {

    companion object {
        /**
         * Inside the companion, this::class is the companion object's class, so the tag is the
         * fragment's qualified name followed by .Companion.
         */
        var TAG: String? = this::class.qualifiedName
    }

    /**
     * Overwritten from the viewModel in onViewCreated; read only by updateAcquisitionOrderUI.
     */
    private var startPosition: WearPosition = WearPosition.FRONT_LEFT

    var clockwise: Boolean = true

    /**
     * Assigned at the start of onViewCreated; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceName: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.device_detail_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null name becomes an empty string, so the String.format calls below still get an
        // argument; the empty case is only logged.
        deviceName = (activity as OnboardBaseActivity).viewModel.deviceName ?: ""

        if (deviceName.isEmpty())
            Log.e(TAG, "Device name is empty")

        val acquisitionOrderView = view.findViewById<View>(R.id.acquisition_order_view)

        val discAcquisitionPicker = view.findViewById<HorizontalNumberPicker>(R.id.disc_acquisition_picker)
        val tyreAcquisitionPicker = view.findViewById<HorizontalNumberPicker>(R.id.tire_acquisition_picker)

        val discFrontLimitPicker = view.findViewById<HorizontalNumberPicker>(R.id.front_disc_wear_limit_picker)
        val discRearLimitPicker = view.findViewById<HorizontalNumberPicker>(R.id.rear_disc_wear_limit_picker)
        val tyreLimitPicker = view.findViewById<HorizontalNumberPicker>(R.id.tire_wear_limit_picker)

        // Copies every picker value into the viewModel before navigating, so the order screen sees
        // the user's unsaved edits. Iteration counts are truncated by toInt, e.g. 3.0f becomes 3.
        acquisitionOrderView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                (activity as OnboardBaseActivity).viewModel.apply {
                    discIterations = discAcquisitionPicker.currentValue.toInt()
                    tyreIterations = tyreAcquisitionPicker.currentValue.toInt()
                    frontDiscLimit = discFrontLimitPicker.currentValue
                    rearDiscLimit = discRearLimitPicker.currentValue
                    tyreLimit = tyreLimitPicker.currentValue
                }

                (activity as? OnboardBaseActivity)?.goToOrder()
            }
        })

        // Both acquisition counts are limited to 1 through 5.
        discAcquisitionPicker.setMinValue(1f)
        discAcquisitionPicker.setMaxValue(5f)
        tyreAcquisitionPicker.setMinValue(1f)
        tyreAcquisitionPicker.setMaxValue(5f)

        discFrontLimitPicker.setMinValue(WearUtils.MIN_DISC_WEAR_LIMIT)
        discFrontLimitPicker.setMaxValue(WearUtils.MAX_DISC_WEAR_LIMIT)
        discRearLimitPicker.setMinValue(WearUtils.MIN_DISC_WEAR_LIMIT)
        discRearLimitPicker.setMaxValue(WearUtils.MAX_DISC_WEAR_LIMIT)

        tyreLimitPicker.setMinValue(WearUtils.MIN_TYRE_WEAR_LIMIT)
        tyreLimitPicker.setMaxValue(WearUtils.MAX_TYRE_WEAR_LIMIT)

        (activity as OnboardBaseActivity).viewModel.apply {
            // Iteration counts get their start values here, while the three limits get theirs only
            // after the clamping below.
            discAcquisitionPicker.setStartValue(discIterations.toFloat())
            tyreAcquisitionPicker.setStartValue(tyreIterations.toFloat())
            // The label is needed because an unqualified startPosition inside apply resolves to
            // the viewModel receiver; the left side must target the fragment field.
            this@OnboardSettingsFragment.startPosition = startPosition
            clockwise = isClockwise
        }

        // Records whether any stored limit was clamped, so saveDeviceSettings runs at most once.
        // For example, a front disc limit below the minimum and a tyre limit above the maximum are
        // both clamped, with a single save.
        var isToSave = false
        // A front disc limit below MIN_DISC_WEAR_LIMIT is raised to it, and one above
        // MAX_DISC_WEAR_LIMIT is lowered to it; values in range stay unchanged.
        if ((activity as OnboardBaseActivity).viewModel.frontDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Front disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.frontDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
        } else if ((activity as OnboardBaseActivity).viewModel.frontDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Front disc limit start value > MAX_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.frontDiscLimit = WearUtils.MAX_DISC_WEAR_LIMIT
        }

        // Rear disc limits use the same disc bounds as the front.
        if ((activity as OnboardBaseActivity).viewModel.rearDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Rear disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.rearDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
        } else if ((activity as OnboardBaseActivity).viewModel.rearDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Rear limit start value > MAX_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.rearDiscLimit = WearUtils.MAX_DISC_WEAR_LIMIT
        }

        // Tyre limits use their own bounds, MIN_TYRE_WEAR_LIMIT and MAX_TYRE_WEAR_LIMIT.
        if ((activity as OnboardBaseActivity).viewModel.tyreLimit < WearUtils.MIN_TYRE_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Tyre limit start value < MIN_TYRE_WEAR_LIMIT! We set to MIN_TYRE_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.tyreLimit = WearUtils.MIN_TYRE_WEAR_LIMIT
        } else if ((activity as OnboardBaseActivity).viewModel.tyreLimit > WearUtils.MAX_TYRE_WEAR_LIMIT) {
            isToSave = true
            Log.d(TAG, "Tyre limit start value > MAX_TYRE_WEAR_LIMIT! We set to MAX_TYRE_WEAR_LIMIT")
            (activity as OnboardBaseActivity).viewModel.tyreLimit = WearUtils.MAX_TYRE_WEAR_LIMIT
        }

        // Persists only when a value was corrected; in-range settings are not rewritten on every
        // view creation.
        if (isToSave) {
            (activity as OnboardBaseActivity).let {
                it.viewModel.saveDeviceSettings()
            }
        }

        // Set after clamping, so each limit picker opens on a value inside the range given to it
        // above.
        discFrontLimitPicker.setStartValue((activity as OnboardBaseActivity).viewModel.frontDiscLimit)
        discRearLimitPicker.setStartValue((activity as OnboardBaseActivity).viewModel.rearDiscLimit)
        tyreLimitPicker.setStartValue((activity as OnboardBaseActivity).viewModel.tyreLimit)

        // The layout's text is used as a format pattern, with the device name as its only
        // argument.
        requireView().findViewById<TextView>(R.id.settings_title_tv).let { textView ->
            textView.text = String.format(textView.text.toString(), deviceName)
        }

        requireView().findViewById<TextView>(R.id.settings_instructions_tv).let { textView ->
            val instructionsString = replaceLeSubstrings(textView.text.toString())
            val instructions = String.format(instructionsString, deviceName)
            textView.text = HtmlCompat.fromHtml(instructions, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        requireView().findViewById<Button>(R.id.save_settings_button).let {
            // Copies the same five values as the order row, then hands completion to the activity
            // instead of navigating to the order screen.
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    (activity as OnboardBaseActivity).viewModel.apply {
                        discIterations = discAcquisitionPicker.currentValue.toInt()
                        tyreIterations = tyreAcquisitionPicker.currentValue.toInt()
                        frontDiscLimit = discFrontLimitPicker.currentValue
                        rearDiscLimit = discRearLimitPicker.currentValue
                        tyreLimit = tyreLimitPicker.currentValue
                    }
                    (activity as? OnboardBaseActivity)?.onSettingCompleted()
                }
            })
        }

        // update typeface to title
        context?.let {
            // getFont returns a nullable Typeface, which is assigned to the button as is.
            val typeface: Typeface? = ResourcesCompat.getFont(it, R.font.title_font)
            requireView().findViewById<Button>(R.id.save_settings_button).typeface = typeface
        }

        requireView().findViewById<ImageView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The safe call does nothing if the fragment is no longer attached to an activity.
                activity?.onBackPressed()
            }
        })

        // Runs last, after startPosition and clockwise are loaded. No listener here calls it
        // again, so the text reflects the values present when the view was created.
        updateAcquisitionOrderUI()
    }

    /**
     * Update the acquisition order text with the startPosition and the clockwise value
     */
    private fun updateAcquisitionOrderUI() {
        // Maps each of the four wear positions, combined with the direction, to one string. For
        // example, REAR_RIGHT with clockwise false shows rear_right_counterclock. Because when is
        // used as an expression, it must cover every WearPosition case.
        val acquisitionOrderTv = requireView().findViewById<TextView>(R.id.acquisition_order_tv)

        acquisitionOrderTv.text = when (startPosition) {
            WearPosition.FRONT_LEFT -> {
                if (clockwise) getString(R.string.front_left_clockwise) else getString(R.string.front_left_counterclock)
            }
            WearPosition.FRONT_RIGHT -> {
                if (clockwise) getString(R.string.front_right_clockwise) else getString(R.string.front_right_counterclock)
            }
            WearPosition.REAR_RIGHT -> {
                if (clockwise) getString(R.string.rear_right_clockwise) else getString(R.string.rear_right_counterclock)
            }
            WearPosition.REAR_LEFT -> {
                if (clockwise) getString(R.string.rear_left_clockwise) else getString(R.string.rear_left_counterclock)
            }
        }
    }
}
