/*
 * Pages through a measurement graph for each wear estimate in the host activity's view model, with
 * a row of dots tracking the page. Only estimates that have both wear and status set are kept. The
 * adapter builds each page as a MeasurementGraphView on demand. In right-to-left layouts the list
 * is reversed and the pager opens on its last page, so dot and page indices are mirrored in both
 * callbacks.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.utils.isRTL
import com.velnelin.laserexaminer.views.DotsView
import com.velnelin.laserexaminer.views.MeasurementGraphView

class WearGraphFragment : Fragment() {

    private lateinit var wearEstimated: List<Pair<WearEstimateReference, WearEstimate>>

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_wear_graph, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dropping entries with a null wear or status is what lets instantiateItem use !! on both;
        // the cast throws unless the host is a WearProcedureActivity.
        wearEstimated = (activity as WearProcedureActivity).viewModel.wearEstimated.filterValues { it.wear !== null && it.status !== null }.toList()

        val viewPager: ViewPager = view.findViewById(R.id.viewPager)
        val dotsView: DotsView = view.findViewById(R.id.dots_view)

        dotsView.setDelegate(object : DotsView.Callback {
            // With three estimates in RTL, clicking dot 0 selects page 3 - 0 - 1 = 2, which holds
            // the first estimate after reversal.
            override fun onDotClicked(position: Int) {
                viewPager.adapter?.let { adapter ->
                    viewPager.setCurrentItem(if (context?.isRTL() == true) (adapter.count - position - 1) else position, true)
                }
            }
        })

        dotsView.setNumberOfDots(wearEstimated.size)
        dotsView.selectDot(0)

        activity?.let {
            viewPager.adapter = CustomPageAdapter(it, if (context?.isRTL() == true) wearEstimated.reversed() else wearEstimated)
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                dotsView.selectDot(if (context?.isRTL() == true) (dotsView.size - position - 1) else position)
            }
        })

        // In RTL the first estimate sits on the last page, so the pager opens there without
        // animation.
        if (context?.isRTL() == true) {
            viewPager.setCurrentItem(wearEstimated.size - 1, false)
        }
    }

    class CustomPageAdapter(private val context: Context,
                            private val wearEstimated: List<Pair<WearEstimateReference, WearEstimate>>) : PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the graph view itself as the page key, so a page matches its
            // key only when they are the same view.
            return view == `object`
        }

        override fun getCount(): Int {
            return wearEstimated.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val reference = wearEstimated[position].first
            val estimated = wearEstimated[position].second
            val graphView = MeasurementGraphView(context)
            graphView.setWearEstimated(reference, estimated.estimations.map { it.points }, estimated.wear!!, estimated.status!!)
            container.addView(graphView)
            return graphView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is View) {
                container.removeView(`object` as View)
            } else {
                super.destroyItem(container, position, `object`)
            }
        }
    }

    companion object {
        /**
         * Inside the companion, this is the companion object, so the name ends in .Companion.
         */
        val TAG = this::class.qualifiedName
    }
}
