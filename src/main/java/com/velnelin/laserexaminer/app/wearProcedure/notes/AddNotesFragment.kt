/*
 * Shows one or two swipeable pages of disc and tyre note elements taken from the host activity's
 * shared view model, and saves the notes the user writes back into it. onCreateView builds a map
 * from each estimate reference to whether it already has a non-empty note, then hands it to
 * CustomPageAdapter, which builds one CarNotes view per page. A tap on an element comes back
 * through onElementClicked, which opens a NoteDialogFragment. Saving in that dialog lands in
 * onNoteSaved, which updates the view model, the attached page and the adapter's status map. The
 * dots view and the pager mirror indices for right-to-left layouts so that each dot points to the
 * same page in both directions.
 */
package com.velnelin.laserexaminer.app.wearProcedure.notes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.isRTL
import com.velnelin.laserexaminer.views.DotsView
import com.velnelin.laserexaminerlib.core.WearType

class AddNotesFragment : Fragment(), NoteDelegate, CarNotesDelegate {

    private lateinit var viewModel: WearProcedureViewModel
    /**
     * Assigned only when activity is non-null in onCreateView, and onNoteSaved reads it without a
     * check.
     */
    private lateinit var adapter: AddNotesFragment.CustomPageAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_notes, container, false)

        val viewPager = view.findViewById<ViewPager>(R.id.viewPager)
        val dotsView = view.findViewById<DotsView>(R.id.dots_view)

        // The host must be a WearProcedureActivity, otherwise this cast throws.
        viewModel = (activity as WearProcedureActivity).viewModel

        // FAST_CHECK has two pages and so two dots. A single page needs no dots, and INVISIBLE
        // keeps their layout space.
        if (viewModel.wearProcedureType == WearProcedureType.FAST_CHECK) dotsView.setNumberOfDots(2)
        else dotsView.visibility = View.INVISIBLE

        val notes = viewModel.notes
        // LinkedHashMap keeps the key order of wearEstimated; a reference with a null or empty
        // note maps to false.
        val notesStatus = LinkedHashMap<WearEstimateReference, Boolean>()
        viewModel.wearEstimated.keys.forEach {
            notesStatus[it] = !notes[it].isNullOrEmpty()
        }

        val currentActivity = activity
        currentActivity?.let {
            adapter = CustomPageAdapter(it, viewModel.wearProcedureType, viewModel.wearEstimated, notesStatus, this)
            viewPager.adapter = adapter
        }

        dotsView.setDelegate(object : DotsView.Callback {
            override fun onDotClicked(position: Int) {
                viewPager.adapter?.let { adapter ->
                    var pos = position
                    // In RTL with two pages, tapping dot 0 selects page 2 - 0 - 1 = 1.
                    if (context?.isRTL() == true) pos = adapter.count - position - 1
                    viewPager.setCurrentItem(pos, true)
                }
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {/**do nothing**/
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {/**do nothing**/
            }

            override fun onPageSelected(position: Int) {
                // Page-to-dot mapping is mirrored the same way as dot-to-page, so the two
                // listeners stay consistent.
                val pos = if (context?.isRTL() == true) dotsView.size - position - 1 else position
                dotsView.selectDot(pos)
            }
        })

        val backBtn = view.findViewById<ImageView>(R.id.back_button)
        backBtn.setOnClickListener {
            currentActivity?.onBackPressed()
        }

        val endBtn = view.findViewById<Button>(R.id.end_button)
        context?.let { endBtn.typeface = ResourcesCompat.getFont(it, R.font.title_font) }

        // Automatic display the last element on RTL languages
        context?.let { ctx ->
            if (ctx.isRTL() && viewModel.wearProcedureType == WearProcedureType.FAST_CHECK) {
                // In RTL, position 1 is the disc page, so starting there shows the same first page
                // as position 0 in LTR, without an animation.
                viewPager.setCurrentItem(1, false)
            }
        }
        endBtn.setOnClickListener {
            (currentActivity as? WearProcedureActivity)?.goToCreateReport()
        }

        return view
    }

    /**
     * The dialog opens only when the estimate has both a wear value and a status; the existing
     * note may be null.
     */
    override fun onElementClicked(wearEstimateReference: WearEstimateReference) {
        // Creates the Fragment
        val note = viewModel.notes[wearEstimateReference]
        val wearEstimate = viewModel.wearEstimated[wearEstimateReference]?.wear
        val terminal = viewModel.wearEstimated[wearEstimateReference]?.status
        if (wearEstimate != null && terminal != null) {
            val newFragment: NoteDialogFragment = NoteDialogFragment.getInstance(wearEstimateReference, wearEstimate, terminal, note)
            newFragment.setDelegate(this)
            newFragment.show(parentFragmentManager, TAG)
        }
    }

    /**
     * notes is mutable so onNoteSaved can replace it. There is no notifyDataSetChanged, so a new
     * map only affects pages instantiated afterwards.
     */
    class CustomPageAdapter(
        private val context: Context,
        private val wearProcedureType: WearProcedureType,
        private val wearEstimated: LinkedHashMap<WearEstimateReference, WearEstimate>,
        var notes: LinkedHashMap<WearEstimateReference, Boolean>,
        private val delegate: CarNotesDelegate
    ) : PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page object is its own view, as returned by instantiateItem.
            return view == `object`
        }

        override fun getCount(): Int {
            return if (wearProcedureType == WearProcedureType.FAST_CHECK) 2 else 1
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Page 0 is the disc page unless the procedure is TYRE_TREAD. In RTL with two pages the
            // choice is inverted, so the disc page sits at index 1.
            var isDisc = !(wearProcedureType == WearProcedureType.TYRE_TREAD) && position == 0
            if (context.isRTL() && count == 2) {
                isDisc = !isDisc
            }
            // In LTR FAST_CHECK, position 0 gives DISC and position 1 gives TYRE. For a single
            // page, TYRE_TREAD gives TYRE and any other type gives DISC.
            val estimated = wearEstimated.filter { it.key.wearType == if (isDisc) WearType.DISC else WearType.TYRE }

            val map = LinkedHashMap<WearEstimateReference, NoteElement>()

            estimated.entries.forEach {
                val status = it.value.status
                val note = notes[it.key]
                // Entries without a status get no element, and a reference missing from notes
                // counts as having no note.
                if (status != null) map[it.key] = NoteElement(status, note ?: false)
            }

            val carNotes = CarNotes(context, delegate, isDisc, map)
            // The tag lets onNoteSaved find this page with findViewWithTag.
            carNotes.tag = if (isDisc) DISC_TAG else TYRE_TAG
            container.addView(carNotes)
            return carNotes
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Pages are views, so they are removed directly; any other object falls back to the
            // base implementation.
            val view = obj as? View
            if (view != null) {
                container.removeView(view)
            } else {
                super.destroyItem(container, position, obj)
            }
        }
    }

    /**
     * Empty text deletes the note instead of storing an empty string.
     */
    override fun onNoteSaved(wearEstimateReference: WearEstimateReference, text: String) {

        // Add/remove the note
        if (text.isNullOrEmpty()) viewModel.removeNote(wearEstimateReference)
        else viewModel.setNote(wearEstimateReference, text)

        // Update the UI
        val tag = if (wearEstimateReference.wearType == WearType.DISC) DISC_TAG else TYRE_TAG
        // Only a page currently attached to the pager is found; otherwise nothing changes here,
        // and a later rebuild uses the refreshed adapter map.
        view?.findViewWithTag<CarNotes>(tag)?.updateNoteStatus(wearEstimateReference.position, !text.isNullOrEmpty())

        // Update the adapter
        val notes = viewModel.notes
        // The status map is rebuilt from the view model rather than patched, so it matches the
        // stored notes.
        val notesStatus = LinkedHashMap<WearEstimateReference, Boolean>()
        viewModel.wearEstimated.keys.forEach {
            notesStatus[it] = !notes[it].isNullOrEmpty()
        }
        adapter.notes = notesStatus
    }

    companion object {
        /**
         * Used as the fragment tag when the note dialog is shown.
         */
        val TAG: String = AddNotesFragment::class.java.simpleName
        private const val DISC_TAG = "disc_tag"
        private const val TYRE_TAG = "tyre_tag"
    }
}
