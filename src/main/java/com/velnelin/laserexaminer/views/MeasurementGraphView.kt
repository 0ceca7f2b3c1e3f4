/*
 * Custom ConstraintLayout that shows one wheel position's wear result. It has a title and subtitle
 * built from the position and wear type, a status-coloured image with the numeric score, and a
 * line chart of the measured profiles. setWearEstimated is the entry point: it stores its inputs,
 * then runs setText, updateImageViews and updateGraphView in that order. The chart stays invisible
 * from construction until updateGraphView has filled it. Each call clears the chart and rebuilds
 * every series, so repeated calls replace the previous result rather than adding to it. The status
 * value picks both the image drawable and the line colour.
 */
package com.velnelin.laserexaminer.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.utils.EntryXComparator
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import com.velnelin.laserexaminerlib.web.response.Point

class MeasurementGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var wearView: ImageView
    private var titleTextView: TextView
    private var subTitleTextView: TextView
    private var scoreView: View
    private var scoreTextView: TextView
    private var graphView: LineChart

    private var reference: WearEstimateReference?=null
    private var points: List<List<Point>>?=null

    init {
        LayoutInflater.from(context).inflate(R.layout.measurement_graph,this)
        wearView = findViewById(R.id.wear_view)
        titleTextView = findViewById(R.id.title_tv)
        subTitleTextView = findViewById(R.id.subtitle_tv)
        scoreView = findViewById(R.id.score_view)
        scoreTextView = findViewById(R.id.score_tv)

        graphView = findViewById(R.id.graphView)
        // Hidden until updateGraphView has added data, so an empty chart frame is not shown before
        // the first result arrives.
        graphView.visibility = View.INVISIBLE

    }

    /**
     * The same status drives the icon colour and the chart line colour. finalWear is shown only as
     * text, with one decimal.
     */
    fun setWearEstimated(
        wearEstimateReference: WearEstimateReference,
        points: List<List<Point>>,
        finalWear: Double,
        status: FinalWearResponse.Status,
    )   {
        this.reference = wearEstimateReference;
        this.points = points;

        setText(wearEstimateReference)
        updateImageViews(wearEstimateReference,finalWear,status)
        updateGraphView(points,status)

    }

    /**
     * The title is the capitalised position name, a hyphen, then the disc or tire label. The when
     * over position is used as a value, so every WearPosition constant needs a case here.
     */
    private fun setText(currentReference: WearEstimateReference){
        titleTextView.text = StringBuilder()
            .append(when(currentReference.position){
                WearPosition.FRONT_LEFT ->context.getString(R.string.front_left).capitalize()
                WearPosition.FRONT_RIGHT ->context.getString(R.string.front_right).capitalize()
                WearPosition.REAR_LEFT ->context.getString(R.string.rear_left).capitalize()
                WearPosition.REAR_RIGHT ->context.getString(R.string.rear_right).capitalize()
            })
            .append("-")
            .append(if( currentReference.wearType == WearType.DISC) context.getString(R.string.disc) else context.getString(R.string.tire))
            .toString()
        // Any wear type other than DISC is treated as a tire, here and in getWearResourceId.
        subTitleTextView.text = ( if(currentReference.wearType == WearType.DISC) context.getString(R.string.disc_brake_wear_measurement) else context.getString(R.string.tire_tread_measurement))
    }
    private fun updateImageViews(
        currentReference: WearEstimateReference,
        currentWear: Double,
        status: FinalWearResponse.Status,
    )  {
        wearView.setImageResource(getWearResourceId(currentReference.wearType, status))
        scoreView.visibility = View.VISIBLE
        // String.format uses the default locale, so 2.46 shows as "2.5" or "2,5" depending on the
        // device.
        scoreTextView.text = "%.1f".format(currentWear)
    }


    /**
     * Series are drawn from the last index down to the first and stacked vertically. Each series
     * is shifted so its smallest x becomes 0 and its smallest y sits at the running yShift. For
     * example, with data[0] spanning y 10..12 and data[1] spanning y 3..4, data[1] is mapped to
     * 0..1 and yShift becomes 1.5. data[0] is then mapped to 1.5..3.5, which puts the first series
     * on top.
     */
    private fun updateGraphView(data: List<List<Point>>, status: FinalWearResponse.Status) {
        var yShift = 0.0
        // Clearing removes the previous LineData, so the first series of this call takes the
        // getData() == null branch and starts a fresh LineData.
        graphView.clear()
        val legend: Legend = graphView.legend

        legend.isEnabled = false
        // Once series are stacked, each has its own y offset, so absolute axis values only mean
        // something when there is a single series.
        val hideLabels = data.size > 1

        graphView.description = null
        graphView.setDrawGridBackground(false)
        graphView.setDrawBorders(true)

        graphView.axisLeft.setDrawGridLines(true)
        graphView.axisLeft.enableAxisLineDashedLine(200f, 400f, 0f)
        graphView.axisLeft.isEnabled = true
        graphView.axisRight.setDrawGridLines(true)
        graphView.axisRight.enableAxisLineDashedLine(200f, 40f, 0f)
        graphView.axisRight.isEnabled = true
        graphView.xAxis.isEnabled = true

        graphView.setAutoScaleMinMaxEnabled(false)

        graphView.setDoubleTapToZoomEnabled(true)
        graphView.axisLeft.setDrawLabels(!hideLabels)
        graphView.axisRight.setDrawLabels(!hideLabels)

        graphView.setPinchZoom(true)
        graphView.setTouchEnabled(true)

        for (i in data.size - 1 downTo 0) {
            val series = data[i]

            // An empty series yields 0.0 for every bound and adds no entries, but it still raises
            // yShift by 0.5 below.
            val yStart = series.minByOrNull { it.y }?.y ?: 0.0
            val yEnd = series.maxByOrNull { it.y }?.y ?: 0.0
            val xStart = series.minByOrNull { it.x }?.x ?: 0.0
            val yDiff = (yEnd - yStart)
            val xShift = xStart.toFloat()

            val entries = ArrayList<Entry>()
            for (point in series) {
                entries.add(Entry((point.x - xShift).toFloat(), (point.y - yStart + yShift).toFloat()))
            }

            // stack each series above the previous one
            yShift += (yDiff + 0.5)

            // sort by x-values
            entries.sortWith(EntryXComparator())

            // create a dataset
            val dataSet = LineDataSet(entries,null)
            dataSet.setDrawValues(false)
            dataSet.setDrawCircles(false)
            // The colour comes from the overall status, so every series in one call gets the same
            // colour.
            dataSet.color = ContextCompat.getColor(
                context,
                when (status) {
                    FinalWearResponse.Status.OK -> R.color.graph_ok_color
                    FinalWearResponse.Status.WARNING -> R.color.graph_warning_color
                    FinalWearResponse.Status.DANGER -> R.color.graph_danger_color
                }
            )
            dataSet.mode = LineDataSet.Mode.LINEAR
            dataSet.lineWidth = 3f
            // Cubic intensity only affects cubic modes, so with LINEAR it changes nothing.
            dataSet.cubicIntensity = 0.2f

            // Only the first data set creates the LineData. Later ones from the same call are
            // added to the existing data.
            if (graphView.getData() == null) {
                graphView.setData(LineData(dataSet))
            } else {
                (graphView.getData() as LineData).addDataSet(dataSet)
                graphView.notifyDataSetChanged()
                graphView.invalidate()
            }
        }

        graphView.visibility = View.VISIBLE
    }

    /**
     * Returns a brake icon for discs and a tire silhouette otherwise, coloured green, orange or
     * red by status.
     */
    private fun getWearResourceId(wearType: WearType, status: FinalWearResponse.Status): Int {
        return when(status){
            FinalWearResponse.Status.OK -> if (wearType==WearType.DISC) R.drawable.brake_green else R.drawable.tire_silouett_white_green
            FinalWearResponse.Status.WARNING -> if (wearType==WearType.DISC) R.drawable.brake_orange else R.drawable.tire_silouette_white_orange
            FinalWearResponse.Status.DANGER -> if (wearType==WearType.DISC) R.drawable.brake_red else R.drawable.tire_silouette_white_red
        }
    }
}
