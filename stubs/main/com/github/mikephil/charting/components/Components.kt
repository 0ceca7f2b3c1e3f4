// Stand-in for MPAndroidChart (not served by any registry): the chart components that the app's
// MeasurementGraphView sets up (legend, description, axes), with only the members it calls.
package com.github.mikephil.charting.components

open class ComponentBase {
    var isEnabled: Boolean = true
}

class Legend : ComponentBase()

class Description : ComponentBase() {
    var text: String = ""
}

open class AxisBase : ComponentBase() {
    var isDrawGridLinesEnabled = true
        private set
    var isDrawLabelsEnabled = true
        private set
    var dashPathEffect: FloatArray? = null
        private set

    fun setDrawGridLines(enabled: Boolean) {
        isDrawGridLinesEnabled = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        isDrawLabelsEnabled = enabled
    }

    fun enableAxisLineDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = floatArrayOf(lineLength, spaceLength, phase)
    }
}

class XAxis : AxisBase()

class YAxis : AxisBase()
