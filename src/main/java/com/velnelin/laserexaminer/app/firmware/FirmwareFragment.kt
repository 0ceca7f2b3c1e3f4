/*
 * Shows the firmware update screen for one device, starts the upload through FirmwareViewModel and
 * reports the outcome to a FirmwareFragmentDelegate. The device name comes from the fragment
 * arguments, and the injected Communication, FirmwareManager and LaserExaminerRx are passed into
 * the view model factory. Progress and status arrive as two Rx streams from LaserExaminerRx,
 * subscribed in onViewCreated and disposed when the view or fragment is destroyed. Each status
 * event switches the layout between the start button, the progress bar and the reconnect view, or
 * ends the procedure through the delegate. Communication status changes reach the view model only
 * between onStart and onStop.
 */
package com.velnelin.laserexaminer.app.firmware

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.rx.FirmwareUpdateEvent
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.utils.isRTL
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import com.velnelin.laserexaminerlib.core.FirmwareManager
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.beans.PropertyChangeListener
import javax.inject.Inject

class FirmwareFragment : Fragment() {
    companion object {
        val TAG: String = FirmwareFragment::class.java.simpleName

        private const val DEVICE_NAME_KEY = "device_name_key"
        /**
         * Creates the fragment with the device name stored in its arguments, where onViewCreated
         * reads it back; without it the procedure ends at once as failed.
         */
        fun getInstance(deviceName: String): FirmwareFragment {
            val fragment = FirmwareFragment()
            val bundle = Bundle()
            bundle.putString(DEVICE_NAME_KEY, deviceName)
            fragment.arguments = bundle
            return fragment
        }
    }

    @Inject
    lateinit var communication: Communication

    @Inject
    lateinit var laserExaminerRx: LaserExaminerRx

    @Inject
    lateinit var firmwareManager: FirmwareManager

    /**
     * Receives the finished and skipped callbacks; every call goes through a safe call, so with no
     * delegate set the outcome is only logged or dropped.
     */
    private var delegate: FirmwareFragmentDelegate? = null
    private var deviceName: String? = null

    private lateinit var viewModel: FirmwareViewModel
    private var firmwareEventDisposable: Disposable? = null
    private var firmwareProgressDisposable: Disposable? = null
    private lateinit var firmwareButton: Button
    private lateinit var facomProgressImageView: ImageView
    private lateinit var facomProgressClipDrawable: Drawable
    private lateinit var progressLayout: View
    private lateinit var texaProgressBar: ProgressBar
    private lateinit var reconnectView: View
    private lateinit var facomProgressView: View
    private lateinit var doItLaterTextView: TextView
    private lateinit var reconnectAdviceTextView: TextView
    private lateinit var reconnectingTextView: TextView
    private lateinit var firmwareUpdateProgressTextView: TextView

    /**
     * The lambda reads viewModel only when an event fires, so it can be built before the view
     * model is set in onViewCreated.
     */
    private val mCommunicationPropertyChangeListener =
        PropertyChangeListener { viewModel.onCommunicationStatusChanged() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_firmware, container, false)

    fun setDelegate(delegate: FirmwareFragmentDelegate) {
        this.delegate = delegate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Get the device name, which is mandatory
        arguments?.getString(DEVICE_NAME_KEY)?.let { deviceName = it } ?: run {
            Log.e(TAG, "The device name is not set!")
            delegate?.onFirmwareProcedureFinished(false)
            return
        }

        if (delegate == null) {
            Log.e(TAG, "Activity holding this fragment does not implement FirmwareFragmentDelegate")
        }

        // Injection and view model creation happen only when an application is reachable; later
        // uses of communication and viewModel depend on this block having run.
        activity?.application?.let {
            AppInjector.appComponent().inject(this)
            // The factory receives the device name and injected services, and ViewModelProvider
            // returns the same FirmwareViewModel for this fragment until its scope ends.
            viewModel = ViewModelProvider(
                this,
                FirmwareViewModelFactory(
                    it as LEApplication, deviceName!!, communication, firmwareManager, laserExaminerRx
                )
            ).get(FirmwareViewModel::class.java)
        }

        view.findViewById<TextView>(R.id.firmware_version_tv).text = "1.1060"

        firmwareButton = view.findViewById(R.id.firmware_button)
        progressLayout = view.findViewById(R.id.progress_layout)
        texaProgressBar = view.findViewById(R.id.firmware_progress)
        facomProgressView = view.findViewById(R.id.facom_progress_layout)
        facomProgressImageView = view.findViewById(R.id.facom_progress_iv)
        reconnectView = view.findViewById(R.id.firmware_update_reconnect)
        reconnectingTextView = view.findViewById(R.id.firmware_update_reconnecting_tv)
        reconnectAdviceTextView = view.findViewById(R.id.firmware_update_reconnect_advice_tv)
        firmwareUpdateProgressTextView = view.findViewById(R.id.firmware_update_progress_tv)
        val instructionText = view.findViewById<TextView>(R.id.instruction_text)
        instructionText.text = instructionText.text.toString().replaceLeSubstrings()

        context?.let {
            firmwareButton.typeface = ResourcesCompat.getFont(it, R.font.title_font)

            // In right-to-left layouts the progress image is turned half a turn so it reads in the
            // mirrored direction.
            if (isRTL(it)) {
                facomProgressImageView.rotation = 180f
            }
        }

        facomProgressClipDrawable = facomProgressImageView.drawable
        firmwareButton.setOnClickListener {
            startFirmwareUpdate()
        }

        doItLaterTextView = view.findViewById(R.id.do_it_later_tv)
        // The underline covers the whole text, from 0 to its length.
        val content = SpannableString(doItLaterTextView.text)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        doItLaterTextView.text = content
        doItLaterTextView.setOnClickListener {
            delegate?.onFirmwareProcedureSkipped()
        }

        // Subscribing on every onViewCreated is matched by disposing in onDestroyView, so a
        // recreated view gets exactly one live pair of subscriptions.
        subscribeToFirmwareUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null activity counts as not changing configuration, so the update is stopped in that
        // case too.
        val changingConfigurations = activity?.isChangingConfigurations == true
        // Unless the activity is changing configuration, stops the update before disposing the
        // subscriptions, so no further events reach this fragment afterwards.
        if (!changingConfigurations) {
            viewModel.stopFirmwareUpdate()
        }
        firmwareEventDisposable?.dispose()
        firmwareProgressDisposable?.dispose()
        // Unless changing configuration, reconnecting is stopped only while it is in progress; a
        // CareLibException is printed and swallowed so the rest of destruction is unaffected.
        if (!changingConfigurations && communication.status == CommunicationStatus.RECONNECTING) {
            try {
                communication.stopReconnect()
            } catch (e: CareLibException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here as well as in onDestroy is harmless: a second dispose on the same
        // Disposable has no further effect.
        firmwareEventDisposable?.dispose()
        firmwareProgressDisposable?.dispose()
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart so the listener is never added twice and status changes are not
        // forwarded while the fragment is stopped.
        communication.removePropertyChangeListener(mCommunicationPropertyChangeListener)
    }

    override fun onStart() {
        super.onStart()
        communication.addPropertyChangeListener(mCommunicationPropertyChangeListener)
    }

    private fun subscribeToFirmwareUpdate() {
        // Status events drive the screen: upload start resets the bar to 0, upload completion
        // fills it to 100 and shows the reconnect view, a locked device or procedure error ends as
        // failure, a USB link problem opens a retry dialog, and completion ends as success.
        laserExaminerRx.firmwareEventSubject
            .subscribeBy(
                onNext = {
                    when (it) {
                        FirmwareUpdateEvent.UPLOAD_STARTED -> {
                            onFirmwareUpdateProgress(0)
                        }

                        FirmwareUpdateEvent.UPLOAD_COMPLETED -> {
                            onFirmwareUpdateProgress(100)
                            onReconnecting()
                        }

                        // Both of these events end the procedure the same way, through
                        // onFirmwareUpdateProgress being skipped and the delegate getting false.
                        FirmwareUpdateEvent.DEVICE_LOCKED, FirmwareUpdateEvent.PROCEDURE_ERROR -> {
                            onProcedureError()
                        }

                        FirmwareUpdateEvent.USB_NOT_LINKED -> onUsbNotLinked()

                        FirmwareUpdateEvent.COMPLETED -> {
                            onProcedureCompleted()
                        }

                        else -> {
                        }
                    }
                },
                onError = {
                    Log.e(TAG, "firmwareEventSubject error: ${it.localizedMessage ?: ""}")
                    onProcedureError()
                },
                onComplete = {}
            )
            .let { firmwareEventDisposable = it }

        // Each emitted value is passed straight to the progress bar, alongside the 0 and 100 set
        // by the start and completion events.
        laserExaminerRx.firmwareProgress
            .subscribeBy(
                onNext = {
                    onFirmwareUpdateProgress(it)
                },
                onError = {
                    Log.e(TAG, "firmwareProgress error: ${it.localizedMessage ?: ""}")
                },
                onComplete = {}
            )
            .let { firmwareProgressDisposable = it }
    }

    private fun startFirmwareUpdate() {
        val assets = activity?.assets
        // Hidden before the attempt, so skipping is no longer offered once an update has been
        // tried, even if it fails.
        doItLaterTextView.visibility = View.INVISIBLE
        if (assets == null) {
            onProcedureError()
        } else {
            // updateFirmware returns whether the upload began; true swaps the start button for the
            // progress layout, false ends the procedure as failed right away.
            viewModel.updateFirmware(assets)
                .also { result ->
                    if (result) {
                        firmwareButton.visibility = View.INVISIBLE
                        progressLayout.visibility = View.VISIBLE
                        reconnectAdviceTextView.visibility = View.VISIBLE
                        texaProgressBar.visibility = View.VISIBLE
                    } else {
                        onProcedureError()
                    }
                }
        }
    }

    private fun onFirmwareUpdateProgress(progress: Int) {
        Log.d(TAG, "onFirmwareUpdateProgress $progress")
        // Animated progress needs API 24 (N) or later; older versions set the value without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            texaProgressBar.setProgress(progress, true)
        } else {
            texaProgressBar.progress = progress
        }
    }

    /**
     * After the upload the bar and its text are removed and the reconnect view takes their place
     * while the device comes back.
     */
    private fun onReconnecting() {
        reconnectAdviceTextView.visibility = View.INVISIBLE
        texaProgressBar.visibility = View.GONE
        firmwareUpdateProgressTextView.visibility = View.GONE
        reconnectView.visibility = View.VISIBLE
    }

    private fun onProcedureCompleted() {
        delegate?.onFirmwareProcedureFinished(true)
    }

    /**
     * The dialog gives the user the choice: OK runs startFirmwareUpdate again, which calls
     * updateFirmware a second time, and Cancel reports the procedure as skipped.
     */
    private fun onUsbNotLinked() {
        CustomDialog.Builder()
            .setTitle(getString(R.string.firmware_update))
            .setMessage(getString(R.string.firmare_update_usb_message).replaceLeSubstrings())
            .setOkButton(getString(R.string.ok_dialog), object : CustomDialogDelegate {
                override fun onClickedButton() {
                    //Re-try the update
                    startFirmwareUpdate()
                }
            })
            .setCancelButton(getString(R.string.cancel_dialog), object : CustomDialogDelegate {
                override fun onClickedButton() {
                    delegate?.onFirmwareProcedureSkipped()
                }
            })
            .build().show(parentFragmentManager, TAG)
    }

    private fun onProcedureError() {
        delegate?.onFirmwareProcedureFinished(false)
    }

    /**
     * Lets the host stop the update from outside, through the same view model call that onDestroy
     * uses.
     */
    fun onProcedureStopped() {
        viewModel.stopFirmwareUpdate()
    }
}
