/*
 * Lets the user view and edit the acquisition and wear-limit settings of the device chosen in the
 * hosting DeviceSettingsActivity's shared view model. onViewCreated bounds five number pickers and
 * seeds them from the selected device, first clamping any stored limit that lies outside the
 * WearUtils bounds and saving the fixed values. It then inserts the device's ssid into the title
 * and instruction texts. The acquisition-order row copies the picker values into the device before
 * asking the activity to navigate, and the save button copies those values plus start position and
 * direction, saves them and pops the back stack.
 */
package com.velnelin.laserexaminer.app.settings.detail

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
import com.velnelin.laserexaminer.app.onboard.settings.OnboardSettingsFragment
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsViewModel
import com.velnelin.laserexaminer.utils.WearUtils
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.HorizontalNumberPicker
import com.velnelin.laserexaminerlib.core.WearPosition

class DeviceSettingsFragment : Fragment() {

    private lateinit var viewModel: DeviceSettingsViewModel
    /**
     * Defaults used when no device is selected; otherwise replaced by the device's values, shown
     * by updateAcquisitionOrderUI and written back on save.
     */
    private var startPosition = WearPosition.FRONT_LEFT
    var clockwise = true
    /**
     * Set from the selected device's ssid and used as the format argument for the title and
     * instruction texts.
     */
    lateinit var deviceName: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.device_detail_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Unchecked cast: hosting this fragment in any other activity throws ClassCastException
        // here.
        viewModel = (activity as DeviceSettingsActivity).viewModel

        val discAcquisitionIterationsPicker: HorizontalNumberPicker =
            view.findViewById(R.id.disc_acquisition_picker)

        val tyreAcquisitionIterationsPicker: HorizontalNumberPicker =
            view.findViewById(R.id.tire_acquisition_picker)

        val frontDiscWearLimitPicker: HorizontalNumberPicker =
            view.findViewById(R.id.front_disc_wear_limit_picker)

        val rearDiscWearLimitPicker: HorizontalNumberPicker =
            view.findViewById(R.id.rear_disc_wear_limit_picker)

        val tyreWearLimitPicker: HorizontalNumberPicker =
            view.findViewById(R.id.tire_wear_limit_picker)

        val acquisitionOrderView: View = view.findViewById(R.id.acquisition_order_view)
        // Picker values are written into the device object before navigating, so they are not lost
        // while the order screen is shown; start position and direction are not copied here.
        acquisitionOrderView.setOnClickListener {
            viewModel.selectedDevice?.also { device ->
                device.discIterations = discAcquisitionIterationsPicker.currentValue.toInt()
                device.tyreIterations = tyreAcquisitionIterationsPicker.currentValue.toInt()
                device.frontDiscLimit = frontDiscWearLimitPicker.currentValue.toFloat()
                device.rearDiscLimit = rearDiscWearLimitPicker.currentValue.toFloat()
                device.tyreLimit = tyreWearLimitPicker.currentValue.toFloat()
            }
            (activity as? DeviceSettingsActivity)?.goToOrder()
        }

        // Iteration counts range from 1 to 5 and are read back with toInt, so picker values are
        // treated as whole numbers.
        discAcquisitionIterationsPicker.apply {
            setMinValue(1f)
            setMaxValue(5f)
        }

        tyreAcquisitionIterationsPicker.apply {
            setMinValue(1f)
            setMaxValue(5f)
        }

        // Front and rear disc pickers share the same disc bounds; the tyre picker has its own.
        frontDiscWearLimitPicker.apply {
            setMinValue(WearUtils.MIN_DISC_WEAR_LIMIT)
            setMaxValue(WearUtils.MAX_DISC_WEAR_LIMIT)
        }

        rearDiscWearLimitPicker.apply {
            setMinValue(WearUtils.MIN_DISC_WEAR_LIMIT)
            setMaxValue(WearUtils.MAX_DISC_WEAR_LIMIT)
        }

        tyreWearLimitPicker.apply {
            setMinValue(WearUtils.MIN_TYRE_WEAR_LIMIT)
            setMaxValue(WearUtils.MAX_TYRE_WEAR_LIMIT)
        }

        viewModel.apply {
            selectedDevice?.also {
                var mustSave = false
                deviceName = it.ssid

                discAcquisitionIterationsPicker.setStartValue(it.discIterations.toFloat())
                tyreAcquisitionIterationsPicker.setStartValue(it.tyreIterations.toFloat())
                // Out-of-range stored limits are clamped and then persisted
                if (it.frontDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Front disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
                    it.frontDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
                    mustSave = true
                } else if (it.frontDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Front disc limit start value > MAX_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
                    it.frontDiscLimit = WearUtils.MAX_DISC_WEAR_LIMIT
                    mustSave = true
                }
                if (it.rearDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Rear disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
                    it.rearDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
                    mustSave = true
                } else if (it.rearDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Rear limit start value > MAX_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT")
                    it.rearDiscLimit = WearUtils.MAX_DISC_WEAR_LIMIT
                    mustSave = true
                }
                if (it.tyreLimit < WearUtils.MIN_TYRE_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Tyre limit start value < MIN_TYRE_WEAR_LIMIT! We set to MIN_TYRE_WEAR_LIMIT")
                    it.tyreLimit = WearUtils.MIN_TYRE_WEAR_LIMIT
                    mustSave = true
                } else if (it.tyreLimit > WearUtils.MAX_TYRE_WEAR_LIMIT) {
                    Log.d(OnboardSettingsFragment.TAG, "Tyre limit start value > MAX_TYRE_WEAR_LIMIT! We set to MAX_TYRE_WEAR_LIMIT")
                    it.tyreLimit = WearUtils.MAX_TYRE_WEAR_LIMIT
                    mustSave = true
                }
                // Start values are applied only after clamping, so the pickers never open on an
                // out-of-range stored limit.
                frontDiscWearLimitPicker.setStartValue(it.frontDiscLimit)
                rearDiscWearLimitPicker.setStartValue(it.rearDiscLimit)
                tyreWearLimitPicker.setStartValue(it.tyreLimit)

                startPosition = it.startPosition
                clockwise = it.isClockwise

                // However many limits were clamped, the device settings are saved at most once
                // here.
                if(mustSave)
                    viewModel.saveDeviceSettings()
            }
        }

        // The text already inflated from the layout serves as the format pattern, with deviceName
        // as its argument.
        requireView().findViewById<TextView>(R.id.settings_title_tv).apply {
            text = String.format(findViewById<TextView>(R.id.settings_title_tv).text.toString(), deviceName)
        }

        requireView().findViewById<TextView>(R.id.settings_instructions_tv).apply {
            // Le substrings are replaced before formatting, and the result is parsed as
            // legacy-mode HTML so markup in the resource text is rendered.
            text = HtmlCompat.fromHtml(
                String.format(replaceLeSubstrings(findViewById<TextView>(R.id.settings_instructions_tv).text.toString()),
                deviceName
            ), HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        view.findViewById<Button>(R.id.save_settings_button).apply {
            setOnClickListener {
                viewModel.apply {
                    // With no selected device nothing is copied, but saveDeviceSettings is still
                    // called and the screen is still popped.
                    selectedDevice?.let { d ->
                        d.discIterations = discAcquisitionIterationsPicker.currentValue.toInt()
                        d.tyreIterations = tyreAcquisitionIterationsPicker.currentValue.toInt()
                        // Qualified so the fragment's fields are read rather than any same-named
                        // member of the view model receiver of apply.
                        d.startPosition = this@DeviceSettingsFragment.startPosition
                        d.isClockwise = this@DeviceSettingsFragment.clockwise
                        d.frontDiscLimit = frontDiscWearLimitPicker.currentValue.toFloat()
                        d.rearDiscLimit = rearDiscWearLimitPicker.currentValue.toFloat()
                        d.tyreLimit = tyreWearLimitPicker.currentValue.toFloat()
                    }
                    saveDeviceSettings()
                }
                // Pops the back stack after saving, returning to the screen below.
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        view.findViewById<ImageView>(R.id.back_button).apply {
            setOnClickListener {
                activity?.onBackPressed()
            }
        }

        context?.let {
            // The title font is applied only to the save button, and only while a context is
            // available.
            val theFont = ResourcesCompat.getFont(it, R.font.title_font)
            view.findViewById<Button>(R.id.save_settings_button)
                .apply {
                    typeface = theFont
                }
        }

            // Runs after startPosition and clockwise are loaded, so the label matches the selected
            // device.
            updateAcquisitionOrderUI()
    }

    /**
     * Picks one of eight strings from the start position and direction. As an expression, the when
     * needs every WearPosition value covered, so adding a position requires a new branch; view!!
     * throws if no view exists when this is called.
     */
    private fun updateAcquisitionOrderUI() {
        view!!.findViewById<TextView>(R.id.acquisition_order_tv).apply {
            text = when (startPosition) {
                WearPosition.FRONT_LEFT -> if (clockwise) getString(R.string.front_left_clockwise) else getString(R.string.front_left_counterclock)
                WearPosition.FRONT_RIGHT -> if (clockwise) getString(R.string.front_right_clockwise) else getString(R.string.front_right_counterclock)
                WearPosition.REAR_RIGHT -> if (clockwise) getString(R.string.rear_right_clockwise) else getString(R.string.rear_right_counterclock)
                WearPosition.REAR_LEFT -> if (clockwise) getString(R.string.rear_left_clockwise) else getString(R.string.rear_left_counterclock)
            }
        }
    }


    companion object {
        /**
         * DeviceSettingsFragment here names the companion object, so the tag is the qualified name
         * of the companion class.
         */
        var TAG = DeviceSettingsFragment.javaClass.kotlin.qualifiedName
    }
}
