// Stand-in for MPAndroidChart (not served by any registry): a LineChart view that draws each data
// set as a polyline scaled into its bounds, with only the members that the app calls.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val legend = Legend()
    var description: Description? = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()

    private var lineData: LineData? = null
    private var drawBorders = false
    private var drawGridBackground = false
    var isAutoScaleMinMaxEnabled = false
        private set
    /**
     * This flag and the two touch flags below are only stored, because the view handles no touch
     * at all; MPAndroidChart uses them for dragging and zooming.
     */
    var isDoubleTapToZoomEnabled = true
        private set
    var isPinchZoomEnabled = false
        private set
    var isTouchEnabled = true
        private set

    private var minX = 0f
    private var maxX = 0f
    private var minY = 0f
    private var maxY = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun getData(): LineData? = lineData

    fun setData(data: LineData?) {
        lineData = data
        notifyDataSetChanged()
        invalidate()
    }

    /** Removes all the data sets. */
    fun clear() = setData(null)

    /** Recomputes the bounds of all the entries of all the data sets. */
    fun notifyDataSetChanged() {
        val entries = lineData?.dataSets?.flatMap { it.entries }.orEmpty()
        minX = entries.minOfOrNull { it.x } ?: 0f
        maxX = entries.maxOfOrNull { it.x } ?: 0f
        minY = entries.minOfOrNull { it.y } ?: 0f
        maxY = entries.maxOfOrNull { it.y } ?: 0f
    }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    fun setDrawBorders(enabled: Boolean) {
        drawBorders = enabled
    }

    fun setAutoScaleMinMaxEnabled(enabled: Boolean) {
        isAutoScaleMinMaxEnabled = enabled
    }

    fun setDoubleTapToZoomEnabled(enabled: Boolean) {
        isDoubleTapToZoomEnabled = enabled
    }

    fun setPinchZoom(enabled: Boolean) {
        isPinchZoomEnabled = enabled
    }

    fun setTouchEnabled(enabled: Boolean) {
        isTouchEnabled = enabled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val width = (this.width - paddingLeft - paddingRight).toFloat()
        val height = (this.height - paddingTop - paddingBottom).toFloat()
        if (drawGridBackground) {
            canvas.drawRect(left, top, left + width, top + height, Paint().apply { color = Color.LTGRAY })
        }
        if (drawBorders) {
            paint.color = Color.GRAY
            paint.strokeWidth = 1f
            // Here the border takes the left axis's dash pattern, whereas MPAndroidChart draws
            // borders solid with its own border paint.
            paint.pathEffect = axisLeft.dashPathEffect?.let { DashPathEffect(floatArrayOf(it[0], it[1]), it[2]) }
            canvas.drawRect(left, top, left + width, top + height, paint)
            paint.pathEffect = null
        }
        val spanX = if (maxX > minX) maxX - minX else 1f
        val spanY = if (maxY > minY) maxY - minY else 1f
        // Each data set is drawn as straight segments whatever its mode, with no circles, values,
        // axes, legend or description, and nothing at all without data; MPAndroidChart draws these
        // and shows a no-data text.
        for (dataSet in lineData?.dataSets.orEmpty()) {
            paint.color = dataSet.color
            paint.strokeWidth = dataSet.lineWidth
            val points = dataSet.entries.map {
                Pair(left + (it.x - minX) / spanX * width, top + height - (it.y - minY) / spanY * height)
            }
            for (i in 1 until points.size) {
                canvas.drawLine(points[i - 1].first, points[i - 1].second, points[i].first, points[i].second, paint)
            }
        }
    }
}
