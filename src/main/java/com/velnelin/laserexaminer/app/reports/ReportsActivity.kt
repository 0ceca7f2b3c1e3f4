/*
 * Hosts the report screens in one frame container, swapping between the list, detail and graph
 * fragments on selection, back navigation and orientation changes. It registers itself with the
 * shared ReportsViewModel as the PDF download delegate. After getPDFReport is called, the view
 * model reports back through onDownloadStarted and onDownloadPDFCompleted, which show a progress
 * dialog and then open the file or an error dialog. The network status stream is subscribed
 * between onStart and onStop and only feeds networkOn, which chooses the error message. A
 * completion that arrives after state is saved is kept in two fields and replayed in onResume.
 */
package com.velnelin.laserexaminer.app.reports

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.pdf.PDFActivity
import com.velnelin.laserexaminer.app.reports.detail.ReportDetailFragment
import com.velnelin.laserexaminer.app.reports.detail.ReportGraphFragment
import com.velnelin.laserexaminer.app.reports.list.ReportsFragment
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.ProgressDialog
import com.velnelin.laserexaminerlib.web.HttpTexaService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import javax.inject.Inject

class ReportsActivity : AppCompatActivity(), ReportPDF.DownloadPDFDelegate {
    /**
     * Filled by AppInjector in onCreate and handed to the view model on each PDF request, so it
     * must not be read before injection.
     */
    @Inject
    internal lateinit var httpTexaService: HttpTexaService
    @Inject
    lateinit var networkMonitor: NetworkConnectionStateMonitor
    /**
     * Holds selectedReport, which every fragment swap and PDF export here checks or sets before
     * acting.
     */
    internal lateinit var viewModel: ReportsViewModel
    /**
     * At most one progress dialog is tracked; a new download dismisses the previous one before
     * showing another.
     */
    private var progressDialog: ProgressDialog? = null
    private var networkDisposable: Disposable? = null
    /**
     * Starts true, so a failed download before the first network event shows the generic error
     * rather than the no-network one.
     */
    private var networkOn: Boolean = true
    /**
     * Set together with pendingPdfPath when a completion comes while the fragment manager's state
     * is saved; onResume clears it and replays the completion once.
     */
    private var pendingPdfCompleted: Boolean = false
    private var pendingPdfPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        // The view model is fetched and the fields injected before the delegate is registered; the
        // registration is undone in onDestroy so the view model does not keep calling a destroyed
        // activity.
        viewModel = ViewModelProvider(this).get(ReportsViewModel::class.java)
        AppInjector.appComponent().inject(this)
        viewModel.setReportDownloadDelegate(this)
        // The list is always the first screen shown.
        val fragment = ReportsFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, fragment, ReportsFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        if (pendingPdfCompleted) {
            // Cleared before the replay so it runs only once; by onResume the state is no longer
            // saved, so the replay reaches the dialog code instead of parking again.
            pendingPdfCompleted = false
            onDownloadPDFCompleted(pendingPdfPath)
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscribed on every start and disposed on every stop, so updates arrive only while the
        // activity is visible, and on the main thread where networkOn is read.
        networkDisposable = networkMonitor.getConnectionStatus()
            .observeOn(AndroidSchedulers.mainThread())
            ?.subscribeBy(
                onError = {
                    Log.e(TAG, "networkDisposable error: ${it.localizedMessage ?: ""}")
                },
                onComplete = {},
                onNext = { isOnline ->
                    Log.d(TAG, "Network connection is on? $isOnline")
                    networkOn = isOnline
                }
            )
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
    }

    override fun onStop() {
        super.onStop()
        networkDisposable?.dispose()
        Log.d(TAG, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.removeReportDownloadDelegate()
        Log.d(TAG, "onDestroy")
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The toolbar home arrow runs the same path as the back button.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged: ${newConfig.orientation}")
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "onConfigurationChanged: PORTRAIT")
        } else {
            Log.d(TAG, "onConfigurationChanged: LANDSCAPE")
        }

        // Detail in landscape becomes the graph, the graph in portrait becomes the detail
        val isDetail = supportFragmentManager.fragments.any { it.tag == ReportDetailFragment.TAG }
        if (isDetail && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // With no selected report nothing is swapped, so the detail stays on screen in
            // landscape.
            viewModel.selectedReport?.let {
                val fragment = ReportGraphFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, fragment, ReportGraphFragment.TAG)
                    .addToBackStack(null)
                    .commit()
            }
        } else {
            val isGraph = supportFragmentManager.fragments.any { it.tag == ReportGraphFragment.TAG }
            if (isGraph && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Same guard as above: without a selected report the graph stays in portrait.
                viewModel.selectedReport?.let {
                    val fragment = ReportDetailFragment()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_frame, fragment, ReportDetailFragment.TAG)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }

    // Report selected
    fun goToReportDetail() {
        // Does nothing when no report is selected; the four animations cover the forward entry and
        // exit and the reverse pair used on pop.
        viewModel.selectedReport?.let {
            val fragment = ReportDetailFragment()
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.fragment_frame, fragment, ReportDetailFragment.TAG)
                .addToBackStack(null)
                .commit()
        }
    }

    // Back to the report list, or close the activity if the list is already shown
    override fun onBackPressed() {
        // Example: from the detail or graph screen, back shows a fresh list fragment; from the
        // list, the activity finishes with a slide-out.
        val isReports = supportFragmentManager.fragments.any { it.tag == ReportsFragment.TAG }
        if (!isReports) {
            val fragment = ReportsFragment()
            supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.fragment_frame, fragment, ReportsFragment.TAG)
                .addToBackStack(null)
                .commit()
        } else {
            finish()
            overridePendingTransition(
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
        }
    }

    // Export PDF of the selected report
    fun executePDFProcedure() {
        // A failed storage check shows an OK-only dialog and starts no download.
        if (ReportPDF.isExternalStorageWritable()) {
            getReportPDF()
        } else {
            CustomDialog.Builder()
                .setPositiveStatus(false)
                .setTitle(getString(R.string.no_external_storage_title))
                .setMessage(getString(R.string.no_external_storage_message))
                .setOkButton(getString(R.string.ok_dialog), null)
                .build()
                .show(supportFragmentManager, ReportsActivity.TAG)
        }
    }

    // Export PDF after selecting the report with the given id
    fun executePDFProcedure(reportID: Long) {
        // The storage check and download start only in the callback, after the view model reports
        // the selection complete.
        viewModel.selectReport(reportID, object : ReportsViewModel.ReportSelectDelegate {
            override fun onReportSelectCompleted() {
                if (ReportPDF.isExternalStorageWritable()) {
                    getReportPDF()
                } else {
                    // Same dialog as the other overload except for the title string.
                    CustomDialog.Builder()
                        .setPositiveStatus(false)
                        .setTitle(getString(R.string.pdf_error))
                        .setMessage(getString(R.string.no_external_storage_message))
                        .setOkButton(getString(R.string.ok_dialog), null)
                        .build()
                        .show(supportFragmentManager, ReportsActivity.TAG)
                }
            }
        })
    }

    private fun getReportPDF() {
        // Results come back to this activity through the DownloadPDFDelegate methods below.
        viewModel.getPDFReport(this, httpTexaService)
    }

    override fun onDownloadStarted() {
        // Dismisses any dialog left from an earlier download so two never stack.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.newInstance(
            getString(R.string.report_pdf),
            getString(R.string.pdf_report_progress),
            true
        ).also { dialogFragment ->
            dialogFragment.show(supportFragmentManager, ProgressDialog.TAG!!)
        }
    }

    /**
     * Progress values are ignored; the dialog stays as it was shown at start.
     */
    override fun onDownloadProgress(progress: Int) {
    }

    override fun onDownloadPDFCompleted(pdfPath: String?) {
        // Completion after the state was saved is handled again in onResume.
        if (supportFragmentManager.isStateSaved) {
            pendingPdfCompleted = true
            pendingPdfPath = pdfPath
            return
        }
        // Reached only when state is not saved, so dismissing the dialog fragment here is allowed.
        progressDialog?.dismiss()
        progressDialog = null
        // A null path means no file was produced and leads to the error dialog.
        pdfPath?.let {
            showPDF(it)
        } ?: showPDFError()
    }

    // Opens the PDF in an external viewer, falling back to the in-app one
    private fun showPDF(pdfPath: String) {
        val file = File(pdfPath)
        // The authority is the app package name plus ".fileprovider", so "com.velnelin.laserexaminer"
        // gives "com.velnelin.laserexaminer.fileprovider". It must match the FileProvider declared for
        // the app, or getUriForFile throws.
        val vUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", file)
        val target = Intent(Intent.ACTION_VIEW)
        target.setDataAndType(vUri, "application/pdf")
        // Grants the receiving viewer read access to this content URI only; without it an external
        // app could not open a file from the app's storage.
        target.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            startActivity(target)
        } catch (anfe: ActivityNotFoundException) {
            // If no installed app handles application/pdf, the in-app PDFActivity opens the same
            // path instead.
            startActivity(PDFActivity.getIntent(this, pdfPath, false))
        }
    }

    private fun showPDFError() {
        // Uses the last value from the network monitor, or the default true if none has arrived.
        if (networkOn) {
            CustomDialog.Builder()
                .setPositiveStatus(false)
                .setTitle(getString(R.string.pdf_error))
                .setMessage(
                    getString(R.string.pdf_error_message)
                )
                .setOkButton(getString(R.string.ok_dialog), null)
                .build()
                .show(supportFragmentManager, ReportsActivity.TAG)
        } else {
            CustomDialog.Builder()
                .setPositiveStatus(false)
                .setTitle(getString(R.string.pdf_error))
                .setMessage(getString(R.string.pdf_no_network_message))
                .setOkButton(getString(R.string.ok_dialog), null)
                .build()
                .show(supportFragmentManager, ReportsActivity.TAG)
        }
    }

    companion object {
        /**
         * qualifiedName is nullable and names the companion, for example
         * "com.velnelin.laserexaminer.app.reports.ReportsActivity.Companion".
         */
        val TAG = ReportsActivity.Companion::class.qualifiedName
    }

}
