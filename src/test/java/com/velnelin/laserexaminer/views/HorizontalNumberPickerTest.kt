/*
 * Inflates the device settings layout under the app theme and drives two HorizontalNumberPicker
 * views from it, a decimal wear limit and a whole-number iteration count, after giving each a
 * range. It checks the value and the text each picker shows after an out-of-range start, and how
 * changeValue steps near a bound.
 */
package com.velnelin.laserexaminer.views

import android.app.Application
import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velnelin.laserexaminer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HorizontalNumberPickerTest {

    /** The settings screen's pickers, set up as the settings fragments do, clamp values outside their ranges. */
    @Test
    fun settingsPickersClampToTheirRanges() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.device_detail_settings, null)
        val limit = view.findViewById<HorizontalNumberPicker>(R.id.front_disc_wear_limit_picker)
        val iterations = view.findViewById<HorizontalNumberPicker>(R.id.disc_acquisition_picker)
        limit.setMinValue(0.1f); limit.setMaxValue(3.0f)
        iterations.setMinValue(1f); iterations.setMaxValue(5f)

        limit.setStartValue(3.5f)
        iterations.setStartValue(0f)
        assertEquals(3.0f, limit.currentValue)
        // String.format uses the default locale, so the expected text matches the decimal
        // separator the picker prints with one decimal.
        assertEquals(String.format("%.1f", 3.0f), limit.findViewById<TextView>(R.id.number_picker_tv).text.toString())
        assertEquals("1", iterations.findViewById<TextView>(R.id.number_picker_tv).text.toString())

        // At the bound the step stays there; one step down moves by the float step.
        limit.changeValue(true)
        assertEquals(3.0f, limit.currentValue)
        limit.changeValue(false)
        // The delta covers float rounding in the one-step move down to 2.9.
        assertEquals(2.9f, limit.currentValue, 0.001f)
    }
}
