/*
 * Runs the onboarding step that connects to the device chosen earlier in the flow, then loads its
 * details and moves on to settings. The host activity supplies the view model, the shared
 * communication object and the selected device info. A button click shows a progress dialog and
 * starts the connection. From onResume to onPause a listener sends every status change to one
 * handler. That handler fetches device details on success, or shows one error dialog whose OK
 * button goes back.
 */
package com.velnelin.laserexaminer.app.onboard.connection

import android.bluetooth.BluetoothSocket
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.app.onboard.OnboardViewModel
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import com.velnelin.laserexaminer.views.ProgressDialog
import io.reactivex.disposables.Disposable
import java.beans.PropertyChangeListener
import java.util.Timer

class OnboardConnectionFragment : Fragment() {
    companion object {
        var TAG = this::class.qualifiedName
    }

    private lateinit var viewModel: OnboardViewModel
    /**
     * Copied from the view model in onCreateView. When null, the button click only logs and no
     * connection starts.
     */
    private var deviceInfo: DeviceInfo? = null
    private lateinit var communication: Communication
    /**
     * Assigned once and never cleared, so each fragment instance shows at most one error dialog,
     * whatever the number of later failure statuses.
     */
    private var errorDialog: CustomDialog? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Set just before connect. Until then the IDLE branch ignores idle status, so an idle
     * connection at the first onResume gives no error.
     */
    private var connectionStarted = false
    private var reconnectionAfterFirmwareTimer = Timer()
    private var firmwareInstalled = false
    private var firmwareEventDisposable: Disposable? = null

    /**
     * Ignores the event's contents and re-reads communication.status, so every property change
     * goes through the same status branching.
     */
    private val mCommunicationPropertyChangeListener =
        PropertyChangeListener { onCommunicationStatusChanged() }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All three values come from the host, which is cast to OnboardBaseActivity; any other
        // host throws ClassCastException here.
        viewModel = (this.activity as OnboardBaseActivity).viewModel
        communication = (this.activity as OnboardBaseActivity).communication
        deviceInfo = (this.activity as OnboardBaseActivity).viewModel.deviceInfo
        // Going back does not stop this method, so the layout is still inflated and returned.
        if (deviceInfo == null) {
            Log.e(TAG, "Device info on view model is null!")
            activity?.onBackPressed()
        }
        return inflater.inflate(R.layout.fragment_onboard_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the link is already open to the device with the selected name, the flow skips
        // straight to settings. This only happens when the name filter gives a non-null result.
        val laserExaminerName = LEDeviceFilter.getDeviceName(deviceInfo?.name)
        laserExaminerName?.let {
            if (communication.currentDevice?.name == deviceInfo?.name) {
                (activity as? OnboardBaseActivity)?.goToSettings()
            }
        }

        context?.let {
            val font = ResourcesCompat.getFont(it, R.font.title_font)
            val connectionBtn: Button = requireView().findViewById(R.id.connection_button)
            connectionBtn.setTypeface(font)
        }

        requireView().findViewById<Button>(R.id.connection_button).setOnClickListener {
            deviceInfo?.let {
                val title = replaceLeSubstrings(getString(R.string.laser_examiner_connection))
                val text = String.format(replaceLeSubstrings(getString(R.string.onboard_connection_progress)), laserExaminerName)

                progressDialog = ProgressDialog.newInstance(title, text)
                progressDialog?.show(parentFragmentManager, ProgressDialog.TAG!!)

                // connectionStarted must be true before connect runs, so that any status change
                // connect reports already counts as a started attempt.
                try {
                    connectionStarted = true
                    communication.connect(it)
                } catch (e: CareLibException) {
                    e.printStackTrace()
                    progressDialog?.dismiss()
                    onCommunicationStatusChanged()
                }
            } ?: kotlin.run {
                Log.e(TAG, "Device info on view model is null!")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is off while paused, so the call that follows catches up on any status
        // change made in the meantime.
        communication.addPropertyChangeListener(mCommunicationPropertyChangeListener)
        onCommunicationStatusChanged()
    }

    override fun onPause() {
        super.onPause()
        communication.removePropertyChangeListener(mCommunicationPropertyChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        firmwareEventDisposable?.dispose()
        reconnectionAfterFirmwareTimer.cancel()
    }

    /**
     * Runs on every status change and on each resume, so each branch must tolerate running more
     * than once. The errorDialog null checks stop a second dialog from appearing.
     */
    private fun onCommunicationStatusChanged() {
        val communicationStatus = communication.status
        Log.d(TAG, "Communication status: $communicationStatus")
        when (communicationStatus) {
            CommunicationStatus.CONNECTED -> {
                val deviceName = communication.currentDevice?.name

                Log.d(TAG, "Connected to device $deviceName")

                // Only a device whose name matches the selection goes on to getLEInfo. A link to
                // any other device leaves the progress dialog open.
                deviceName?.let {
                    if (it == deviceInfo?.name) {
                        Log.d(TAG, "Connected to selected device")
                        // connection is established
                        getLEInfo()
                    }
                }
            }
            CommunicationStatus.CONNECTION_FAILED,
            CommunicationStatus.CONNECTION_LOST -> {
                Log.d(TAG, "Bluetooth connection error")

                progressDialog?.dismiss()

                val context = context

                // Connection failed after firmware update.
                if (firmwareInstalled) {
                    reconnectionAfterFirmwareTimer.cancel()
                }

                // Needs an attached context and no earlier dialog. The return after show ends
                // handling for this status change.
                if (context != null && errorDialog == null) {
                    errorDialog = CustomDialog.Builder()
                        .setTitle(getString(R.string.connection_error))
                        .setMessage(replaceLeSubstrings(getString(R.string.onboard_bluetooth_error)))
                        .setPositiveStatus(false)
                        .setOkButton(getString(R.string.ok_dialog), object :
                            CustomDialogDelegate {
                            override fun onClickedButton() {
                                activity?.onBackPressed()
                            }
                        }).build()

                    errorDialog?.show(parentFragmentManager, TAG)
                    return
                }
            }
            CommunicationStatus.IDLE -> {
                // Example: on the first resume, before any click, IDLE is seen with
                // connectionStarted false and nothing happens. After a click, a drop to IDLE
                // counts as a failed connection and shows the error dialog.
                if (connectionStarted && errorDialog == null) {
                    Log.d(TAG, "Bluetooth connection error")

                    progressDialog?.dismiss()

                    errorDialog = CustomDialog.Builder()
                        .setTitle(getString(R.string.connection_error))
                        .setMessage(replaceLeSubstrings(getString(R.string.onboard_bluetooth_error)))
                        .setPositiveStatus(false)
                        .setOkButton(getString(R.string.ok_dialog), object :
                            CustomDialogDelegate {
                            override fun onClickedButton() {
                                activity?.onBackPressed()
                            }
                        }).build()

                    errorDialog?.show(parentFragmentManager, TAG)
                }
            }
            CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                Log.d(TAG, getString(R.string.bluetooth_off))

                progressDialog?.dismiss()

                val context = context

                // Same single-dialog rule as the failure branch, with the bluetooth-off texts. The
                // progress dialog closes even when no dialog is shown.
                if (context != null && errorDialog == null) {
                    errorDialog = CustomDialog.Builder()
                        .setTitle(getString(R.string.bluetooth_off))
                        .setMessage(replaceLeSubstrings(getString(R.string.onboard_bluetooth_off)))
                        .setPositiveStatus(false)
                        .setOkButton(getString(R.string.ok_dialog), object :
                            CustomDialogDelegate {
                            override fun onClickedButton() {
                                activity?.onBackPressed()
                            }
                        }).build()
                    errorDialog?.show(parentFragmentManager, TAG)
                }
            }
            CommunicationStatus.NOT_SUPPORTED -> {
                // Unlike the other error branches, this one does not check for an attached context
                // before building the dialog.
                if (errorDialog == null) {
                    Log.d(TAG, "Bluetooth not supported")

                    progressDialog?.dismiss()

                    errorDialog = CustomDialog.Builder()
                        .setTitle(getString(R.string.bluetooth_not_supported))
                        .setMessage(getString(R.string.onboard_bluetooth_not_supported))
                        .setPositiveStatus(false)
                        .setOkButton(getString(R.string.ok_dialog), object :
                            CustomDialogDelegate {
                            override fun onClickedButton() {
                                activity?.onBackPressed()
                            }
                        }).build()
                    errorDialog?.show(parentFragmentManager, TAG)
                }
            }
            else -> {
            }
        }
    }

    private fun getLEInfo() {
        // Device details are requested only when the open link is a BluetoothSocket and the host
        // provides the HTTP service. Otherwise nothing happens and the progress dialog stays open.
        val btSocket = communication.remote as? BluetoothSocket
        val cgwTexaService = (activity as? OnboardBaseActivity)?.httpTexaService
        if (btSocket != null && cgwTexaService != null) {
            // The callback closes the progress dialog and goes to settings. It is the normal way
            // out of this step after a fresh connection.
            viewModel.getLeInfo(btSocket, cgwTexaService) {
                progressDialog?.dismiss()
                (activity as? OnboardBaseActivity)?.goToSettings()
            }
        }
    }
}
