/*
 * Shows one swipeable measurement graph page for each wear entry of the report selected in the
 * ReportsActivity view model. A DotsView indicator is kept in step with the pager in both
 * directions. In right-to-left layouts the entry list is reversed and the pager starts on its last
 * page, so the first entry still comes first in reading order. Dot and page indices are mirrored
 * the same way.
 */
package com.velnelin.laserexaminer.app.reports.detail

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.NonNull
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.CompleteWear
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.utils.isRTL
import com.velnelin.laserexaminer.views.DotsView
import com.velnelin.laserexaminer.views.MeasurementGraphView

class ReportGraphFragment : Fragment() {

    /**
     * Read once in onCreateView from the activity's view model. It is null when the host is not a
     * ReportsActivity or no report is selected; then no adapter is set and zero dots are shown.
     */
    private var selectedReport: CompleteReport? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_report_graph, container, false)
        selectedReport = (this.activity as? ReportsActivity)?.viewModel?.selectedReport
        val viewPager: ViewPager = view.findViewById(R.id.viewPager)
        val dotsView: DotsView = view.findViewById(R.id.dots_view)
        dotsView.setDelegate(
                object: DotsView.Callback{
                    override fun onDotClicked(position: Int) {
                        // With no adapter there is no report loaded, so dot clicks are ignored.
                        val adapter = viewPager.adapter?:return

                        // Example: with 5 pages in RTL, dot 0 maps to page 5 - 0 - 1 = 4, which
                        // holds the first entry once the list is reversed.
                        val adaptivePosition =
                                if(context != null && context!!.isRTL())
                                    adapter.count - position - 1
                            else position

                        viewPager.setCurrentItem(adaptivePosition, true)

                    }
                }
        )
        val data = selectedReport?.wearData
        dotsView.setNumberOfDots(data?.size ?: 0)
        dotsView.selectDot(0)
        if (activity != null && selectedReport != null) {
            val dataRTLAware =
                    if (activity!!.isRTL())
                        // Non-null here, because selectedReport was checked above and data comes
                        // from it.
                        data!!.reversed()
                    else
                        data!!
            viewPager.adapter = CustomPageAdapter(activity!!, dataRTLAware)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                val index =
                        if(context != null && context!!.isRTL())
                            // This is the inverse of the dot-click mapping. It uses dotsView.size
                            // as the page count, so the number of dots must match the adapter
                            // count set above.
                            dotsView.size - position - 1
                        else position
                dotsView.selectDot(index) // Change the currently selected dot
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // The page change listener is registered first, so this jump also fires onPageSelected.
        // That moves the highlighted dot from the earlier selectDot(0) to the mirrored index.
        if (context?.isRTL() == true && selectedReport != null)
            viewPager.setCurrentItem(data!!.size - 1, false)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.d(TAG, "onDestroyView")
    }

    /**
     * Builds each page's graph view on demand. The view itself is returned as the page key, which
     * is why isViewFromObject compares the view with that key.
     */
    internal class CustomPageAdapter(private val mContext: Context, private val completeWearList: List<CompleteWear>) : PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return completeWearList.size
        }

        @NonNull
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val completeWear = completeWearList[position]
            val wearType = completeWear.reportWear.type
            val wearPosition = completeWear.reportWear.position
            val wearValue = completeWear.reportWear.wear
            val wearStatus = completeWear.reportWear.status

            // Each measure is reduced to its list of points before being handed to the graph.
            val measures = completeWear.measures.map { it.points }
            val reference = WearEstimateReference(wearType, wearPosition)

            val measurementGraphView = MeasurementGraphView(mContext)
            measurementGraphView.setWearEstimated(reference, measures, wearValue, wearStatus)
            container.addView(measurementGraphView)
            return measurementGraphView
        }


        override fun destroyItem(@NonNull container: ViewGroup, position: Int, @NonNull `object`: Any) {
            // If you have dynamic views, make sure to remove them to avoid memory leaks
            if (`object` is View)
                container.removeView(`object`)
            else
                super.destroyItem(container, position, `object`)
        }
    }

    companion object {
        val TAG = Companion::class.qualifiedName
    }
}
