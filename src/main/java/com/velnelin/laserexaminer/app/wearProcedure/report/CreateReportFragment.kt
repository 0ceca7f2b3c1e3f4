/*
 * Collects the vehicle and customer details for a wear report and hands them to the shared
 * WearProcedureViewModel, either to save the report or to build a PDF of it. The save and PDF
 * buttons are usable only while the licence plate is non-blank, and they are hidden while the soft
 * keyboard covers the screen. PDF generation reports back through the DownloadPDFDelegate
 * callbacks, which show a progress dialog and then open the file or an error dialog. Field values
 * are pushed into the view model when the view is destroyed and read back from viewModel.newReport
 * when it is recreated.
 */
package com.velnelin.laserexaminer.app.wearProcedure.report

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.pdf.PDFActivity
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.ProgressDialog

import java.beans.PropertyChangeListener
import java.io.File

/**
 * Registered as the view model's PDF download delegate and as a global layout listener, so
 * callbacks arrive only between onViewCreated and onDestroyView.
 */
class CreateReportFragment : Fragment(), ReportPDF.DownloadPDFDelegate,
    ViewTreeObserver.OnGlobalLayoutListener {

    private lateinit var viewModel: WearProcedureViewModel
    private lateinit var communication: Communication
    /**
     * Created in onDownloadStarted and dismissed in onDownloadPDFCompleted; null until the first
     * download starts.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Last keyboard state seen by onGlobalLayout, so visibility changes fire only on a transition
     * and not on every layout pass.
     */
    private var isKeyboardShowing = false
    /**
     * Set when a PDF completes after the fragment manager has saved its state; onResume then
     * replays the completion with pendingPdfPath.
     */
    private var pendingPdfCompleted: Boolean = false
    private var pendingPdfPath: String? = null

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult to retry PDF generation.
         */
        private const val PERMISSION = 125
        val TAG: String? = CreateReportFragment::class.qualifiedName
    }

    /**
     * Added in onResume and removed in onPause, so the view model hears communication status
     * changes only while the fragment is resumed.
     */
    private val communicationPropertyChangeListener =
        PropertyChangeListener { propertyChangeEvent ->
            if ("com.velnelin.carelib.communication.Communication#PROPERTY_STATUS" == propertyChangeEvent.propertyName) {

                val communication = propertyChangeEvent.source as Communication

                Log.d(TAG, "communicationPropertyChangeListener update")

                // Passes both the new status and the current device to the view model.
                viewModel.onCommunicationStatusChanged(
                    communication.status,
                    communication.currentDevice
                )
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the text watcher is attached here, and it calls only enableSaveAndPdfButtons, so
        // this can run before viewModel is assigned.
        listenToEditTextChange()

        // Both viewModel and communication come from the host activity, which must be a
        // WearProcedureActivity, or the cast throws.
        viewModel = (activity as WearProcedureActivity).viewModel

        // Makes this fragment the receiver of onDownloadStarted and onDownloadPDFCompleted until
        // onDestroyView removes it.
        viewModel.setReportDownloadDelegate(delegate = this)

        communication = (activity as WearProcedureActivity).communication

        view.findViewById<Button>(R.id.show_pdf_button).setOnClickListener {
            getPDFReport()
        }

        view.findViewById<Button>(R.id.save_report_button).setOnClickListener {

            // Both buttons stay disabled until onCompleted, so repeated taps cannot start a second
            // save.
            requireView().findViewById<Button>(R.id.save_report_button).isEnabled = false
            requireView().findViewById<Button>(R.id.show_pdf_button).isEnabled = false

            // km is null when the field is empty, not numeric or out of Int range, because
            // toIntOrNull returns null for any of these.
            viewModel.saveReport(
                licencePlate = requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).text.toString(),
                carMaker = requireView().findViewById<TextInputEditText>(R.id.car_maker_et).text.toString(),
                carModel = requireView().findViewById<TextInputEditText>(R.id.car_model_et).text.toString(),
                customerName = requireView().findViewById<TextInputEditText>(R.id.customer_name_et).text.toString(),
                km = requireView().findViewById<TextInputEditText>(R.id.km_et).text.toString()
                    .toIntOrNull(),
                delegate = object : WearProcedureViewModel.SaveReportDelegate {
                    // Button changes are posted with runOnUiThread so they run on the main thread
                    // whichever thread calls onCompleted; view and activity are null-checked
                    // because the fragment may be gone by then.
                    override fun onCompleted() {
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                view?.findViewById<Button>(R.id.save_report_button)?.isEnabled =
                                    true
                                view?.findViewById<Button>(R.id.show_pdf_button)?.isEnabled =
                                    true

                                (activity as? WearProcedureActivity)?.exitWearProcedure()
                            }
                        })
                    }
                })
        }

        // custom font
        context?.let {

            val mediumFont = ResourcesCompat.getFont(it, R.font.title_font)

            requireView().findViewById<Button>(R.id.show_pdf_button).apply {
                typeface = mediumFont
            }

            requireView().findViewById<Button>(R.id.save_report_button).apply {
                typeface = mediumFont
            }
        }

        // Sets the first button state from whatever text the licence plate field holds at this
        // moment; the newReport block below recomputes it when a saved report exists.
        if (!requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).text.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.save_report_button).alpha = 1.0f
            requireView().findViewById<Button>(R.id.show_pdf_button).alpha = 1.0f
            // With isClickable false, taps do not reach the click listeners attached above.
            requireView().findViewById<Button>(R.id.save_report_button).isClickable = true
            requireView().findViewById<Button>(R.id.show_pdf_button).isClickable = true
        } else {
            requireView().findViewById<Button>(R.id.save_report_button).alpha = 0.5f
            requireView().findViewById<Button>(R.id.save_report_button).isClickable = false
            requireView().findViewById<Button>(R.id.show_pdf_button).alpha = 0.5f
            requireView().findViewById<Button>(R.id.show_pdf_button).isClickable = false
        }

        requireView().findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        // keyboard
        view.viewTreeObserver.addOnGlobalLayoutListener(this)

        // set car info
        viewModel.newReport?.let { newReport ->

            enableSaveAndPdfButtons(enable = newReport.licencePlate.isNotBlank())
            requireView().findViewById<TextInputEditText>(R.id.licence_plate_et)
                .setText(newReport.licencePlate)
            requireView().findViewById<TextInputEditText>(R.id.car_maker_et)
                .setText(newReport.carMaker ?: "")
            requireView().findViewById<TextInputEditText>(R.id.car_model_et)
                .setText(newReport.carModel ?: "")
            requireView().findViewById<TextInputEditText>(R.id.customer_name_et)
                .setText(newReport.customer ?: "")
            // The kilometre value is converted with toInt before display, so the field shows an
            // integer string; a null km leaves the field untouched.
            newReport.km?.let {
                requireView().findViewById<TextInputEditText>(R.id.km_et).setText(it.toInt()
                    .toString())
            }

        }
    }

    // region Lifecycle

    override fun onResume() {
        super.onResume()
        // Replays a PDF completion that was deferred because state had been saved, now that
        // showing dialogs and starting activities is allowed again.
        communication.addPropertyChangeListener(communicationPropertyChangeListener)
        if (pendingPdfCompleted) {
            pendingPdfCompleted = false
            onDownloadPDFCompleted(pendingPdfPath)
        }
    }

    override fun onPause() {
        super.onPause()
        communication.removePropertyChangeListener(communicationPropertyChangeListener)
    }

    override fun onDestroyView() {

        // Removes the keyboard listener before the view goes away, so onGlobalLayout is not called
        // for a detached view.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

        // Runs before super.onDestroyView, while requireView still returns the view, so the
        // current field text is kept in the view model for the next onViewCreated.
        viewModel.createReport(
            licencePlate = requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).text.toString(),
            carMaker = requireView().findViewById<TextInputEditText>(R.id.car_maker_et).text.toString(),
            carModel = requireView().findViewById<TextInputEditText>(R.id.car_model_et).text.toString(),
            customerName = requireView().findViewById<TextInputEditText>(R.id.customer_name_et).text.toString(),
            km = requireView().findViewById<TextInputEditText?>(R.id.km_et)?.text.toString()
                .toIntOrNull()
        )

        // Stops download callbacks from reaching this fragment once its view no longer exists.
        viewModel.removeReportDownloadDelegate()

        super.onDestroyView()
    }

    // keyboard listener on EditTexts

    override fun onGlobalLayout() {

        val r = Rect()
        val view = view
        if (view != null) {

            view.getWindowVisibleDisplayFrame(r)

            // heightDiff is the part of the root view hidden below the visible frame. Example:
            // root height 2000 and frame bottom 1200 give 800, above the 15% threshold of 300, so
            // the keyboard counts as open; a frame bottom of 1900 gives 100, so it counts as
            // closed.
            val heightDiff = view.rootView.height - (r.bottom)
            if (heightDiff > view.rootView.height * 0.15) {
                // Si a más del 15% de todo el view en teléfonos
                // o de todo el view de un tablet, el teclado está abierto...
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true
                    onKeyboardVisibilityChanged(true)
                }
            } else {
                if (isKeyboardShowing) {
                    isKeyboardShowing = false
                    onKeyboardVisibilityChanged(false)
                }
            }
        }
    }

    private fun onKeyboardVisibilityChanged(opened: Boolean) {
        // The buttons are hidden while the keyboard is open and shown again when it closes.
        val printKey = if (opened) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.save_report_button)?.visibility =
            printKey
        requireView().findViewById<Button>(R.id.show_pdf_button)?.visibility =
            printKey
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        super.onDestroy()
    }

    // endregion

    // region Private

    private fun listenToEditTextChange() {
        // change btn style if licence plate empty
        requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun afterTextChanged(p0: Editable?) {}
                // Reads the field again instead of the p0 argument; a null or blank plate disables
                // both buttons and shows the error text.
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    requireView().findViewById<TextInputEditText>(R.id.licence_plate_et)
                        .text.let { licencePlate ->
                            enableSaveAndPdfButtons(enable = !licencePlate.isNullOrBlank())
                        }
                }
            })

    }

    /**
     * Called from the text watcher and from onViewCreated; it toggles the licence plate error
     * together with button opacity and clickability.
     */
    private fun enableSaveAndPdfButtons(enable: Boolean) {
        if (enable) {
            requireView().findViewById<TextInputLayout>(R.id.licence_plate_text_input_layout).apply {
                isErrorEnabled = false
                error = null
            }


            // The alpha change is animated, while the clickability change applies at once.
            requireView().findViewById<Button>(R.id.save_report_button)
                .animate()
                .alpha(1.0f)
            requireView().findViewById<Button>(R.id.save_report_button).isClickable =
                true
            requireView().findViewById<Button>(R.id.show_pdf_button)
                .animate()
                .alpha(1.0f)
            requireView().findViewById<Button>(R.id.show_pdf_button).isClickable =
                true

        } else {
            requireView().findViewById<TextInputLayout>(R.id.licence_plate_text_input_layout).apply {
                isErrorEnabled = true
                error = getString(R.string.licence_plate_error)
            }

            // Disabled buttons fade to 0.25 opacity here, whereas the first setup in onViewCreated
            // uses 0.5.
            requireView().findViewById<Button>(R.id.save_report_button)
                .animate()
                .alpha(0.25f)
            requireView().findViewById<Button>(R.id.save_report_button).isClickable =
                false
            requireView().findViewById<Button>(R.id.show_pdf_button)
                .animate()
                .alpha(0.25f)
            requireView().findViewById<Button>(R.id.show_pdf_button).isClickable =
                false
        }
    }

    /**
     * Reads all five fields at tap time; the result comes back through the DownloadPDFDelegate
     * callbacks, not as a return value.
     */
    private fun getPDFReport() {

        context?.let {
            viewModel.getReportPDF(
                context = it,
                licencePlate = requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).text.toString(),
                carMaker = requireView().findViewById<TextInputEditText>(R.id.car_maker_et).text.toString(),
                carModel = requireView().findViewById<TextInputEditText>(R.id.car_model_et).text.toString(),
                customerName = requireView().findViewById<TextInputEditText>(R.id.customer_name_et).text.toString(),
                km = requireView().findViewById<TextInputEditText>(R.id.km_et).text.toString().toIntOrNull()
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION -> {
                // The request is retried only if the first grant result is PERMISSION_GRANTED; a
                // denial or an empty result array does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    context?.let {
                        viewModel.getReportPDF(
                            context = it,
                            licencePlate = requireView().findViewById<TextInputEditText>(R.id.licence_plate_et).text.toString(),
                            carMaker = requireView().findViewById<TextInputEditText>(R.id.car_maker_et).text.toString(),
                            carModel = requireView().findViewById<TextInputEditText>(R.id.car_model_et).text.toString(),
                            customerName = requireView().findViewById<TextInputEditText>(R.id.customer_name_et).text.toString(),
                            km = requireView().findViewById<TextInputEditText>(R.id.km_et).text.toString().toIntOrNull()
                        )
                    }
                }
            }
        }
    }

    /**
     * Shown through the activity's fragment manager; the dialog is kept in progressDialog so
     * completion can dismiss it.
     */
    override fun onDownloadStarted() {
        activity?.supportFragmentManager?.let { fragmentManager ->

            progressDialog = ProgressDialog.newInstance(
                title = getString(R.string.report_pdf),
                message = getString(R.string.pdf_report_progress),
                isIndeterminate = false
            ).also {
                it.show(fragmentManager, TAG!!)
            }
        }
    }

    override fun onDownloadPDFCompleted(pdfPath: String?) {
        // Completion after the state was saved is handled again in onResume.
        if (activity?.supportFragmentManager?.isStateSaved == true) {
            pendingPdfCompleted = true
            pendingPdfPath = pdfPath
            return
        }
        progressDialog?.dismiss()
        // A null path counts as a failed download and leads to the error dialog.
        if (pdfPath != null) {
            val file = File(pdfPath)
            context?.let {
                // FileProvider turns the file path into a content URI; the authority is the
                // package name plus ".fileprovider" and must match a provider declared with that
                // authority.
                val uri = FileProvider.getUriForFile(it, "${it.applicationContext.packageName}.fileprovider", file)
                val pdfIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    // Grants the receiving viewer read access to the content URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                try {
                    startActivity(pdfIntent)
                } catch (e: ActivityNotFoundException) {
                    // If no installed app handles application/pdf, the file opens in the in-app
                    // PDFActivity using the raw path.
                    startActivity(PDFActivity.getIntent(it, pdfPath, false))
                }
            }
        } else {
            showPDFError()
        }
    }

    override fun onDownloadProgress(progress: Int) {

    }

    private fun showPDFError() {

        context?.let {
            // The message depends on viewModel.isNetworkConnected: a no-network message when
            // offline, otherwise a general PDF error message.
            val builder = if (!viewModel.isNetworkConnected) {
                CustomDialog.Builder()
                    .setTitle(getString(R.string.pdf_error))
                    .setMessage(getString(R.string.pdf_no_network_message))
                    .setPositiveStatus(false)
                    .setOkButton(getString(R.string.ok_dialog), null)
            } else {
                CustomDialog.Builder()
                    .setTitle(getString(R.string.pdf_error))
                    .setMessage(getString(R.string.pdf_error_message))
                    .setPositiveStatus(false)
                    .setOkButton(getString(R.string.ok_dialog), null)
            }
            // Shown through parentFragmentManager, while the progress dialog uses the activity's
            // supportFragmentManager.
            builder.build()
                .show(parentFragmentManager, TAG)
        }

    }

    // endregion
}
