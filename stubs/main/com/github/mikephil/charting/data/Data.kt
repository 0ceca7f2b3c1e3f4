// Stand-in for MPAndroidChart (not served by any registry): line chart data (entries, data sets),
// with only the members that the app's MeasurementGraphView calls.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float)

class LineDataSet(val entries: MutableList<Entry>, val label: String?) {
    enum class Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    var color: Int = 0xFF000000.toInt()
    var mode: Mode = Mode.LINEAR
    var lineWidth: Float = 1f
    var cubicIntensity: Float = 0.2f
    var isDrawValuesEnabled = true
        private set
    var isDrawCirclesEnabled = true
        private set

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }

    fun setDrawCircles(enabled: Boolean) {
        isDrawCirclesEnabled = enabled
    }
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets: MutableList<LineDataSet> = dataSets.toMutableList()

    fun addDataSet(dataSet: LineDataSet) {
        dataSets.add(dataSet)
    }

    val entryCount: Int get() = dataSets.sumOf { it.entries.size }
}
