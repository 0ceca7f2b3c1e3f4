/*
 * Shows the saved reports in a searchable list and routes actions on them to the activity's shared
 * ReportsViewModel and to ReportsActivity. onViewCreated wires it all up: the list observes
 * allReportsMinimal, the search view filters the adapter through onQueryTextChange, and row
 * actions come back through ReportClickListener. Opening a report takes two steps: onReportClick
 * asks the ViewModel to select it with this fragment as delegate, and onReportSelectCompleted then
 * navigates. The current query is stored in the ViewModel before leaving, so it can be put back
 * when the view is rebuilt.
 */
package com.velnelin.laserexaminer.app.reports.list

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.app.reports.ReportsViewModel
import com.velnelin.laserexaminer.db.report.ReportMinimal
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate

class ReportsFragment : Fragment(),
    SearchView.OnQueryTextListener,
    ReportClickListener,
    ReportsViewModel.ReportSelectDelegate {

    companion object {
        /**
         * Used both as the log tag and as the fragment tag of the delete dialog.
         */
        val TAG = ReportsFragment::class.qualifiedName
    }

    /**
     * Owned by ReportsActivity, so state such as savedQuery lives on the activity's object and is
     * still there when this fragment's view is created again.
     */
    private lateinit var viewModel: ReportsViewModel

    /**
     * Created in onViewCreated before the query listener is registered, so onQueryTextChange never
     * reaches it uninitialised.
     */
    private lateinit var adapter: ReportsAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")

        return inflater.inflate(R.layout.fragment_reports, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /*
         To share data between your own fragments, each fragment can access a ViewModel
         to communicate with others.
         */
        viewModel = (activity as ReportsActivity).viewModel

        // Adapter/recycler stuff
        val recyclerView = view.findViewById<RecyclerView>(R.id.reports_recycler_view)
        // Passing this as the listener sends row clicks, long clicks and PDF clicks back to the
        // methods below.
        adapter = ReportsAdapter(context!!, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context!!)
        // Add space between cells
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                recyclerView.context,
                R.drawable.divider_item
            )!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Get actual data.
        viewModel.allReportsMinimal.observe(viewLifecycleOwner, object : Observer<List<ReportMinimal>> {
            override fun onChanged(list: List<ReportMinimal>) {
                // The empty label below checks the full list passed in, not any filtered result.
                adapter.setReports(list)
                // Trigger the animation for the RV
                requireView().findViewById<RecyclerView>(R.id.reports_recycler_view).scheduleLayoutAnimation()
                // If the list is empty, show a label saying so.
                view.findViewById<TextView>(R.id.no_report_tv).visibility = if (list.isEmpty()) View.VISIBLE else View.INVISIBLE
            }
        })

        // Back button
        requireView().findViewById<ImageView>(R.id.back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Does nothing when the fragment has no activity.
                activity?.onBackPressed()
            }
        })

        // Looks up the platform id of the SearchView's inner text field; getIdentifier returns 0
        // when no such id exists, which the check below guards against.
        val searchId = requireView().findViewById<SearchView>(R.id.report_searchView).context.resources.getIdentifier("android:id/search_src_text", null, null)
        if (searchId != 0) {
            val searchTextView = requireView().findViewById<SearchView>(R.id.report_searchView).findViewById<TextView>(searchId) // the id is used verbatim here since there is no R reference for this
            val context: Context? = getContext()
            if (searchTextView != null && context != null) {
                searchTextView.typeface = ResourcesCompat.getFont(context, R.font.body_font)
            }
        }
        // Search view listener.
        requireView().findViewById<SearchView>(R.id.report_searchView).setOnQueryTextListener(this)
        // Set this at the end because by DEFAULT the search is set to listen
        // to call onQueryTextChange...
        requireView().findViewById<SearchView>(R.id.report_searchView).setQuery(viewModel.savedQuery, true)

        requireView().findViewById<SearchView>(R.id.report_searchView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Expands the search field on a tap anywhere on the view, not only on its icon.
                requireView().findViewById<SearchView>(R.id.report_searchView).isIconified = false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // Re-applied on every resume, so returning to this screen locks it to portrait again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Returning false lets the SearchView run its default submit action; filtering has already
     * happened on each change.
     */
    override fun onQueryTextSubmit(query: String?) : Boolean {
        /*
         * Keyboard Search/Return key invokes this
         */
        return false
    }

    /**
     * Typing "ab" calls this twice, with "a" and then "ab"; a null text is turned into an empty
     * string before filtering.
     */
    override fun onQueryTextChange(text: String?): Boolean {
        /*
         * Called EVERY TIME the query text changes.
         * We'll try and filter based on that.
         */
        adapter.filterReports(text?:"")

        // False leaves the SearchView's own handling of the change in place.
        return false
    }

    /**
     * Passing this as the ReportSelectDelegate is what lets onReportSelectCompleted be called back
     * once selection is done.
     */
    override fun onReportClick(report: ReportMinimal) {
        // User has clicked a report.
        viewModel.selectReport(report.id, this)
    }

    /**
     * The query is saved before leaving so that onViewCreated can restore it with setQuery when
     * the list is shown again.
     */
    override fun onReportSelectCompleted() {
        // Selection of report has been completed: go to detail fragment.
        viewModel.savedQuery = requireView().findViewById<SearchView>(R.id.report_searchView).query.toString()

        (activity as? ReportsActivity)?.goToReportDetail()
    }

    /**
     * Deletion runs only from the OK button's delegate; the cancel button gets no delegate.
     */
    override fun onReportLongClick(report: ReportMinimal) {
        // Present choice to the user.
        context?.let { ctx ->
            CustomDialog.Builder()
                .setMessage(getString(R.string.delete_report_message))
                .setCancelButton(getString(R.string.cancel_dialog), null)
                .setOkButton(getString(R.string.delete_report), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                       // Uses the context captured when the dialog was built.
                       viewModel.deleteReport(ctx, report.id)
                    }
                }).build().show(parentFragmentManager, TAG)
        }
    }

    override fun onReportPDFClick(report: ReportMinimal) {
        // Saved as in onReportSelectCompleted before the report id is handed to the activity.
        viewModel.savedQuery = requireView().findViewById<SearchView>(R.id.report_searchView).query.toString()
        (activity as? ReportsActivity)?.executePDFProcedure(report.id)
    }

    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView")

        super.onDestroyView()
    }
}
