/*
 * Runs the screen that walks a user through measuring tyre and brake disc wear with a connected
 * device, turning the host activity's communication link, network monitor and shared view model
 * into view updates, spoken notices and dialogs. Setup happens in lifecycle order: onCreateView
 * takes its references from the activity and builds the speech engine and the view extension, and
 * onViewCreated attaches the click listeners. Between onStart and onStop the Rx subjects and the
 * LiveData are observed, and between onResume and onPause the communication listeners are
 * registered. On every resume the views are redrawn from the model's stored procedure status, so
 * the screen can be rebuilt at any step. Every dialog goes through the single alertDialog field,
 * and most buttons and wheel taps do nothing while a tutorial is running.
 */
package com.velnelin.laserexaminer.app.wearProcedure.procedure

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceDiscoveryListener
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.carelib.communication.events.DeviceFoundEvent
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.dagger.isMockMode
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.SetupWearProcedureEnum
import com.velnelin.laserexaminer.rx.WearEstimationEvent
import com.velnelin.laserexaminer.rx.WearEstimationEventEnum
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor
import com.velnelin.laserexaminer.utils.TextToSpeechUtils
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.rxkotlin.subscribeBy
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Each time its view is built, this fragment reads its communication link, network monitor and
 * view model from the host activity, so a rebuilt view always binds to the activity's current
 * instances rather than to copies kept by the fragment.
 */
class WearProcedureFragment : Fragment() {

    companion object {
        /**
         * Fully qualified class name, used both as the log tag and as the fragment manager tag of
         * every dialog this class shows.
         */
        val TAG = WearProcedureFragment::class.qualifiedName
    }

    /**
     * Created in onCreateView and shut down in onDestroyView, so a new engine is built for every
     * view; every spoken notice in this class goes through it.
     */
    private lateinit var textToSpeech: TextToSpeech
    /**
     * The one dialog this fragment tracks; each show method dismisses the current one before
     * building and storing the next, so a new prompt replaces any earlier one instead of stacking
     * on it.
     */
    private var alertDialog: CustomDialog? = null
    /**
     * Set in onCreateView and cleared in onDestroyView; every use goes through ?., so timer, Rx or
     * dialog callbacks that arrive after the view is destroyed change nothing.
     */
    var viewExtension: WearProcedureViewExtension? = null

    /**
     * Both lateinit fields are assigned only in onCreateView; onResume and onPause read
     * communication, and subscribeToNetworkStatus reads networkMonitor, so none of these may run
     * before the view has been created.
     */
    private lateinit var communication: Communication
    private lateinit var networkMonitor: NetworkConnectionStateMonitor
    /**
     * Holds the Rx subscriptions made in onStart; it is cleared, not disposed, in onStop, so the
     * same container can accept new subscriptions on the next start.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * True from onStart to onStop; the network, battery and auto-off toasts are shown only while
     * it is true, although their model updates still go through.
     */
    private var fragmentIsVisible = true
    /**
     * Replaced by procedureCompletedUI whenever a delayed tutorial is scheduled, and cancelled in
     * onDestroyView so that a pending tutorial task is dropped once the view is gone.
     */
    private var tutorialTimer = Timer()

    /**
     * The activity's view model, assigned in onCreateView; it keeps the procedure status, the
     * estimates and the connection state that every redraw here reads from.
     */
    lateinit var model: WearProcedureViewModel

    /**
     * Registered in onResume and removed in onPause. The model is told first and this fragment's
     * handler second, so the handler runs after the model has seen the same status.
     */
    private val communicationPropertyChangeListener = object : PropertyChangeListener {
        override fun propertyChange(event: PropertyChangeEvent) {
            // Property changes with any other name are ignored.
            if ("com.velnelin.carelib.communication.Communication#PROPERTY_STATUS" == event.propertyName) {
                // Status and device are read from the source object when the event is handled, not
                // from the event's old or new values.
                val communication = event.source as Communication
                Log.d(TAG, "communicationPropertyChangeListener update")
                model.onCommunicationStatusChanged(
                        communication.status,
                        communication.currentDevice
                )
                onCommunicationStatusChanged(
                        communication.status,
                        communication.currentDevice
                )
            }
        }
    }

    /**
     * Passes every device found during discovery to the model; it is registered only between
     * onResume and onPause, so devices found while paused are not reported here.
     */
    private val deviceDiscoveryListener = object: DeviceDiscoveryListener {
        override fun onDeviceFound(evt: DeviceFoundEvent) {
            model.onDeviceFound(evt.deviceInfo)
        }
    }

    /**
     * Only logs; the references this class needs are taken from the activity in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")

        // Hard cast: if the host is not a WearProcedureActivity this throws ClassCastException,
        // whereas the click handlers later use safe casts.
        val activity = activity as WearProcedureActivity
        communication = activity.communication
        networkMonitor = activity.networkConnectionStateMonitor
        model = activity.viewModel

        // Instantiate TextToSpeech here
        textToSpeech = TextToSpeech(this.activity?.application) {
            // Runs from the engine's init callback; the language follows the device's default
            // locale.
            textToSpeech.language = Locale.getDefault()
        }
        // Inflated with attachToRoot false; the container attaches the view when onCreateView
        // returns it.
        val view = inflater.inflate(R.layout.fragment_wear_procedure, container, false)

        // Most widget changes go through this extension; only the end procedure button's alpha and
        // clickability are also set directly in this class.
        viewExtension = WearProcedureViewExtension(this, view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        // setupButtons and listenToWearViewsInteraction both read this.view, which is only set
        // after onCreateView returns; called from onCreateView they would find it null and attach
        // no listeners.
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
        listenToWearViewsInteraction()

    }

    /**
     * The model gets setAutomaticGoToTyresMode(false) here and true in onStop, so it receives
     * false only while this fragment is started.
     */
    override fun onStart() {
        Log.d(TAG, "onStart")
        fragmentIsVisible = true
        model.setAutomaticGoToTyresMode(false)
        // Subscribing here, after the view exists, is needed because subscribeToObservers uses
        // viewLifecycleOwner, which is only available while a view is present.
        subscribeToObservers()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        // Status changes that happen while the fragment is paused are not delivered, so the model
        // is given the current status right after registering to catch up.
        communication.addPropertyChangeListener(communicationPropertyChangeListener)

        communication.addDeviceDiscoveryListener(deviceDiscoveryListener)
        model.onCommunicationStatusChanged(
                communication.status,
                communication.currentDevice
        )
        // Rebuilds the screen from the model's stored status, not from the communication events,
        // because events that arrived while the fragment was paused are not replayed.
        resumeViewsFromCurrentWearProcedureStatus()
        // Portrait is requested on every resume; the check below may release it again.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val screenRotation = activity?.windowManager?.defaultDisplay?.rotation
        // Rotation is read just after portrait was requested. Only a completed procedure on a
        // display that is not at 90 or 270 degrees may release the lock.
        if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED &&
                (screenRotation != Surface.ROTATION_90) &&
                (screenRotation != Surface.ROTATION_270)) {

            // The lock is released only when fromGraphToWearProcedure is exactly false; true, or a
            // host that is not WearProcedureActivity (null), returns and keeps portrait. Example:
            // COMPLETED, ROTATION_0 and false give UNSPECIFIED.
            if ((activity as? WearProcedureActivity)?.fromGraphToWearProcedure != false) return
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        // Mirrors onResume: both listeners are removed, so the model and the views stop hearing
        // about the link until the next resume.
        communication.removePropertyChangeListener(communicationPropertyChangeListener)
        communication.removeDeviceDiscoveryListener(deviceDiscoveryListener)
    }

    override fun onStop() {
        Log.d(TAG, "onStop")
        // Toasts stop from now on, automatic mode goes back to true, and the Rx subscriptions are
        // cleared; the LiveData observer stays registered but LiveData does not deliver while its
        // owner is stopped.
        fragmentIsVisible = false
        model.setAutomaticGoToTyresMode(true)
        removeObservers()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.d(TAG, "onDestroyView")
        // The tutorial timer is cancelled and the speech engine shut down before the view
        // extension is dropped; a running tutorial is stopped while the extension still exists.
        tutorialTimer.cancel()
        textToSpeech.shutdown()
        if (viewExtension?.tutorialInProgress == true) viewExtension?.stopTutorial()

        // From here on every viewExtension?. call in pending callbacks is a no-op.
        viewExtension = null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
    }

    /**
     * Redraws everything from the model in two passes: common state first (layout for the
     * procedure type, rotation sense, battery, voice flag), then the branch for the stored
     * procedure status.
     */
    private fun resumeViewsFromCurrentWearProcedureStatus() {
        viewExtension?.setupViews(model.wearProcedureType)
        viewExtension?.setupChangeSense(clockWise = model.isClockWise)

        // The battery shows only when the model is connected to the selected device and already
        // has a reading; connected with no reading leaves the indicator as it was, and not
        // connected hides it.
        if (model.isConnectedToSelectedDevice()) {
            model.deviceBattery?.let {
                viewExtension?.setBatteryLevel(
                        it.batteryPercent.toInt(),
                        it.isConnected
                )
            }
        } else {
            viewExtension?.hideBatteryLevel()
        }

        // A detached fragment has no context, so the flag falls back to true; the same fallback is
        // used wherever the flag is read with ?: true in this class.
        val voiceFeedbackEnabled = context?.let {
            WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)
        } ?: true
        viewExtension?.enableVoiceFeedback(voiceFeedbackEnabled)

        // Setup statuses redraw the setup view and reopen the prompt that matches the stored
        // status, so a user who returns to the screen sees the same dialog again.
        when (model.wearProcedureStatus) {
            WearProcedureStatusEnum.SETUP_IN_PROGRESS -> {
                viewExtension?.setupProcedure()
            }

            // USB_LINKED during setup reopens the resume-or-cancel dialog from onSetupLinked.
            WearProcedureStatusEnum.SETUP_LINKED -> {
                viewExtension?.setupProcedure()

                onSetupLinked()
            }

            // A locked device shows a dialog whose OK exits the procedure.
            WearProcedureStatusEnum.SETUP_LOCKED -> {
                viewExtension?.setupProcedure()

                onSetupLocked()
            }

            WearProcedureStatusEnum.SETUP_ERROR -> {
                viewExtension?.setupProcedure()
                onSetupBluetoothError()
            }

            // The network dialog picks its text from model.isNetworkConnected at the moment it is
            // reopened.
            WearProcedureStatusEnum.SETUP_NETWORK_ERROR -> {
                viewExtension?.setupProcedure()
                showSetupNetworkErrorDialog()
            }

            // Not started: single estimation results are redrawn with the selected wheel
            // highlighted when a reference exists, then the link indicator is set by the first
            // matching case in this chain.
            WearProcedureStatusEnum.OFF -> {
                if (model.singleEstimationRequested) {
                    model.currentWearEstimateReference?.let {
                        viewExtension?.procedureCompleted(model.getAllWearEstimated(), model.wearProcedureType, animated = false)
                        viewExtension?.highlightSelectedView(it.position, it.wearType, model.wearProcedureType, animated = false)
                    }
                }

                // Order matters: being connected or connecting to the selected device wins over
                // the raw status; other statuses, such as CONNECTION_LOST, leave the indicator as
                // it was.
                if (model.isConnectedToSelectedDevice()) {
                    viewExtension?.connectedToDevice(model.deviceName)
                } else if (model.isConnectingToSelectedDevice()) {
                    viewExtension?.isConnectingToDevice(model.deviceName)
                } else if (communication.status == CommunicationStatus.SCANNING) {
                    viewExtension?.isScanning(model.deviceName)
                } else if (communication.status == CommunicationStatus.IDLE) {
                    viewExtension?.bluetoothOn()
                } else if (communication.status == CommunicationStatus.NO_MEDIUM_ACTIVE ||
                        communication.status == CommunicationStatus.NOT_SUPPORTED) {
                    viewExtension?.bluetoothOff()
                }
            }

            // The photo area and log text are cleared before the estimates of the last measured
            // type are drawn again.
            WearProcedureStatusEnum.ON -> {
                viewExtension?.resetProcedureImageView()
                viewExtension?.resetProcedureLogText()

                val lastWearEstimateReference = model.currentWearEstimateReference
                if (lastWearEstimateReference != null) {
                    restoreCurrentWearEstimations(lastWearEstimateReference)
                }
            }

            // Measuring in progress: redraws the last estimates, the photo and the waiting state
            // at the last position, then the iteration counter. Settings and voice buttons stay
            // disabled and a running tutorial is stopped.
            WearProcedureStatusEnum.WEAR_IN_PROGRESS -> {
                val lastWearEstimateReference = model.currentWearEstimateReference
                if (lastWearEstimateReference != null) {
                    restoreCurrentWearEstimations(lastWearEstimateReference)
                    viewExtension?.readyForPhoto(lastWearEstimateReference.position)
                    viewExtension?.waitForWear(lastWearEstimateReference.wearType, lastWearEstimateReference.position)

                    // The iteration total depends on the wear type: DISC uses diskIterations and
                    // any other type uses tyreIterations.
                    val wearIterations = if (lastWearEstimateReference.wearType == WearType.DISC) {
                        model.diskIterations
                    } else {
                        model.tyreIterations
                    }
                    // currentIteration counts from zero and is shown from one: currentIteration 0
                    // with tyreIterations 3 is shown as 1 of 3.
                    viewExtension?.setWearIterations(
                            model.currentIteration + 1,
                            wearIterations
                    )
                }
                viewExtension?.enableChangeSense(false)
                viewExtension?.enableVoiceFeedbackButton(false)
                viewExtension?.enableRearBrakesButton(false)
                viewExtension?.setTutorialEnabled(model.canChangeProcedureSettings)
                if (viewExtension?.tutorialInProgress == true) viewExtension?.stopTutorial()
            }

            // These photo statuses share one redraw; only the error statuses among them also
            // reopen a dialog in the inner when, while PHOTO_WAIT and PHOTO_LINKED show none.
            WearProcedureStatusEnum.PHOTO_WAIT,
            WearProcedureStatusEnum.PHOTO_INVALID,
            WearProcedureStatusEnum.WEAR_NETWORK_ERROR,
            WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR,
            WearProcedureStatusEnum.FINAL_WEAR_NETWORK_ERROR,
            WearProcedureStatusEnum.PHOTO_LINKED -> {
                val lastWearEstimateReference = model.currentWearEstimateReference
                if (lastWearEstimateReference != null) {
                    restoreCurrentWearEstimations(lastWearEstimateReference)
                    viewExtension?.setDefaultState(lastWearEstimateReference.wearType, lastWearEstimateReference.position)
                    viewExtension?.readyForPhoto(lastWearEstimateReference.position)

                    val wearIterations = if (lastWearEstimateReference.wearType == WearType.DISC) {
                        model.diskIterations
                    } else {
                        model.tyreIterations
                    }
                    viewExtension?.setWearIterations(
                            model.currentIteration + 1,
                            wearIterations
                    )
                }
                // Settings are unlocked only when the model allows changes; the rear brakes button
                // also needs the current reference to be a DISC.
                viewExtension?.enableChangeSense(model.canChangeProcedureSettings)
                viewExtension?.enableVoiceFeedbackButton(model.canChangeProcedureSettings)
                viewExtension?.enableRearBrakesButton(model.canChangeProcedureSettings && model.currentWearEstimateReference?.wearType == WearType.DISC)
                viewExtension?.setTutorialEnabled(model.canChangeProcedureSettings)

                // Dispatches on the status read again from the model after the redraw above.
                when (model.wearProcedureStatus) {
                    WearProcedureStatusEnum.PHOTO_INVALID -> {
                        showPhotoInvalidDialog()
                    }
                    WearProcedureStatusEnum.WEAR_NETWORK_ERROR -> {
                        showPhotoNetworkErrorDialog()
                    }
                    WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR -> {
                        showProcedureBluetoothErrorDialog()
                    }
                    WearProcedureStatusEnum.FINAL_WEAR_NETWORK_ERROR -> {
                        onFinalWearNetworkError()
                    }
                    else -> {}
                }
            }

            // Finished: settings buttons stay disabled. A single estimation gets a static redraw
            // with the selected wheel highlighted; otherwise the tutorial button is enabled and
            // procedureCompletedUI runs, which may also release orientation and schedule a
            // tutorial.
            WearProcedureStatusEnum.COMPLETED -> {
                viewExtension?.enableChangeSense(false)
                viewExtension?.enableVoiceFeedbackButton(false)
                viewExtension?.enableRearBrakesButton(false)
                if (model.singleEstimationRequested) {
                    model.currentWearEstimateReference?.let {
                        viewExtension?.procedureCompleted(model.getAllWearEstimated(), model.wearProcedureType, animated = false)
                        viewExtension?.highlightSelectedView(it.position, it.wearType, model.wearProcedureType, animated = false)
                    }
                } else {
                    viewExtension?.setTutorialEnabled(isEnabled = true)
                    procedureCompletedUI()
                }
            }

            // Resets the wheels to the tyre layout for TYRE_TREAD and to the disc layout, with the
            // model's rear brakes flag, for every other procedure type.
            WearProcedureStatusEnum.RESTART_PROCEDURE -> {
                if (model.wearProcedureType == WearProcedureType.TYRE_TREAD) {
                    viewExtension?.resetToTyre()
                } else {
                    viewExtension?.resetToDisk(model.rearBrakesEnabled)
                }
            }

            else -> {}
        }
    }

    /**
     * During a single estimation it draws all estimates and highlights the last reference.
     * Otherwise it resets the layout for that reference's wear type and replays only the estimates
     * of that same type, without animation.
     */
    private fun restoreCurrentWearEstimations(lastWearEstimateReference: WearEstimateReference) {
        /*Restore current wear estimations*/
        if (model.singleEstimationRequested) {
            viewExtension?.procedureCompleted(model.getAllWearEstimated(), model.wearProcedureType, animated = false)
            viewExtension?.highlightSelectedView(lastWearEstimateReference.position, lastWearEstimateReference.wearType, model.wearProcedureType, animated = false)
        } else {
            // The layout follows the last reference's wear type, not the procedure type: DISC
            // gives the disc layout, anything else the tyre layout.
            if (lastWearEstimateReference.wearType == WearType.DISC) {
                viewExtension?.resetToDisk(enableRearBrakes = model.rearBrakesEnabled)
            } else {
                viewExtension?.resetToTyre()
            }

            // Keys carry wearType and position, and each value pairs the wear with its status.
            // Example: if the last reference is a DISC, tyre entries in the map are skipped and
            // only disc entries are redrawn.
            model.getAllWearEstimated()
                    .filterKeys {
                        it.wearType == lastWearEstimateReference.wearType
                    }
                    .forEach {
                        // Every replayed entry is drawn as primary here, whereas onWearEstimated
                        // asks isPrimaryImageView.
                        viewExtension?.wearCompleted(
                                wear = it.value.first,
                                wearType = it.key.wearType,
                                wearPosition = it.key.position,
                                isPrimary = true,
                                status = it.value.second,
                                animate = false)
                    }
        }
    }

    /**
     * Clearing first means a repeated onStart does not stack duplicate subscriptions; seven Rx
     * streams are then added, all observed on the main thread.
     */
    private fun subscribeToObservers() {
        compositeDisposable.clear()
        compositeDisposable.add(subscribeToBattery())
        compositeDisposable.add(subscribeToFewSecondsBeforeTurnOff())
        compositeDisposable.add(subscribeToNetworkStatus())
        compositeDisposable.add(subscribeToSetupWearEvents())
        compositeDisposable.add(subscribeToProcedureWearEvents())
        compositeDisposable.add(subscribeToWearProcedureCompleted())
        compositeDisposable.add(subscribeToChangeToTyre())

        // Removing this owner's observers before observing again leaves exactly one observer from
        // this view on the LiveData after each start.
        model.wearEstimatedLiveData.removeObservers(viewLifecycleOwner)
        model.wearEstimatedLiveData.observe(viewLifecycleOwner, Observer {
            onWearEstimated(it.first, it.second)
        })
    }

    /**
     * Only the Rx subscriptions are cleared; the LiveData observer is paused by the view lifecycle
     * instead.
     */
    private fun removeObservers() {
        compositeDisposable.clear()
    }

    /**
     * Maps each link status to the indicator or a dialog. Connecting and connected states update
     * the indicator only for the model's selected device, and error states are ignored while the
     * model is exiting the procedure.
     */
    private fun onCommunicationStatusChanged(communicationStatus: CommunicationStatus, deviceInfo: DeviceInfo?) {

        Log.v(TAG, "onCommunicationStatusChanged: $communicationStatus $deviceInfo")

        when (communicationStatus) {
            // CONNECTING and RECONNECTING share one branch; the indicator changes only if the
            // model says the attempt targets the selected device.
            CommunicationStatus.CONNECTING,
            CommunicationStatus.RECONNECTING -> {
                if (model.isConnectingToSelectedDevice()) {
                    viewExtension?.isConnectingToDevice(model.deviceName)
                }
            }
            CommunicationStatus.CONNECTED -> {
                if (model.isConnectedToSelectedDevice()) {
                    viewExtension?.connectedToDevice(model.deviceName)
                }
            }
            // A lost or failed link matters only for the device the procedure uses; the reported
            // device name is passed through LEDeviceFilter.getDeviceName before it is compared
            // with model.deviceName.
            CommunicationStatus.CONNECTION_LOST,
            CommunicationStatus.CONNECTION_FAILED -> {
                val deviceInfoName = LEDeviceFilter.getDeviceName(deviceInfo?.name)
                if (deviceInfoName == model.deviceName) {
                    // Nothing is shown while the model is exiting, so closing the procedure does
                    // not raise a lost-connection dialog.
                    if (!model.exitProcedure) {
                        viewExtension?.hideBatteryLevel()
                        // Confirming the dialog exits the procedure only if it is not completed yet.
                        val fromResourceNotConnected = !(model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED )

                        // Spoken only when a context exists and voice feedback is on; a detached
                        // fragment speaks nothing here.
                        context?.let {
                            if (WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)) {
                                TextToSpeechUtils.notify(
                                        it,
                                        textToSpeech,
                                        R.string.bluetooth_error
                                )
                            }
                        }

                        val title = getString(R.string.bluetooth_error)
                        val message = getString(R.string.lost_connection)

                        // Example: lost link while COMPLETED gives a dialog whose OK only closes
                        // it, and the completed results are drawn again; in any other status OK
                        // exits the procedure.
                        showFailureDialog(title, message.replaceLeSubstrings(), fromResourceNotConnected)
                        if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED)  procedureCompletedUI()
                    }
                }
            }
            // With the radio off: if the procedure has not started, only the indicator changes; in
            // any other status a dialog is shown. Both are skipped while exiting.
            CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                viewExtension?.hideBatteryLevel()
                if (model.wearProcedureStatus == WearProcedureStatusEnum.OFF && !model.exitProcedure) {
                    viewExtension?.bluetoothOff()
                } else if (model.wearProcedureStatus != WearProcedureStatusEnum.OFF && !model.exitProcedure) {
                    val title = getString(R.string.bluetooth_error)
                    val message = getString(R.string.wear_procedure_bluetooth_off)

                    // Confirming the dialog exits the procedure only if it is not completed yet.
                    val fromResourceNotConnected = !(model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED )

                    showFailureDialog(title, message, fromResourceNotConnected)
                    if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED)  procedureCompletedUI()
                }
            }
            // Not supported always shows a dialog whose OK exits, whatever the procedure status or
            // exit flag.
            CommunicationStatus.NOT_SUPPORTED -> {
                val title = getString(R.string.bluetooth_error)
                val message = getString(R.string.wear_procedure_bl_not_supported)
                showFailureDialog(title, message, true)
            }
            // The battery is hidden on idle; the indicator shows the radio as on only while the
            // procedure is OFF and not exiting.
            CommunicationStatus.IDLE -> {
                viewExtension?.hideBatteryLevel()
                if (model.wearProcedureStatus == WearProcedureStatusEnum.OFF && !model.exitProcedure) {
                    viewExtension?.bluetoothOn()
                }
            }
            // Scanning updates the indicator in any procedure status.
            CommunicationStatus.SCANNING -> {
                viewExtension?.isScanning(model.deviceName)
            }
            else -> {}
        }
    }


    /**
     * Each emitted boolean reaches the model, whether true or false; false also shows a toast
     * while the fragment is started. An error ends this subscription until the next onStart.
     */
    private fun subscribeToNetworkStatus(): Disposable {
        return networkMonitor.connectionStatus
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}) {
                    // Example: false while started shows the toast, false after onStop only
                    // updates the model, and true never shows a toast.
                    if (!it && fragmentIsVisible) {
                        context?.let {
                            Toast.makeText(context, getString(R.string.wear_procedure_network), Toast.LENGTH_LONG).show()
                        }
                    }

                    model.onNetworkStatusChange(networkConnectionOn = it)
                }
    }

    /**
     * Every reading updates the indicator, with the percent truncated to an int (9.7 becomes 9). A
     * toast is added when the percent is below 10.0 and isConnected is false: 9.5 with false shows
     * it, 9.5 with true does not.
     */
    private fun subscribeToBattery(): Disposable {
        return model.batterySubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}) {
                    Log.d(TAG, "Device battery percent is ${it.batteryPercent}. Device is connected? ${it.isConnected}")
                    viewExtension?.setBatteryLevel(it.batteryPercent.toInt(), it.isConnected)
                    if (it.batteryPercent < 10.0f && !it.isConnected) {
                        Log.d(TAG, "Device battery percent is under 10%. Notify the user.")
                        if (fragmentIsVisible) {
                            context?.let {
                                Toast.makeText(it, getString(R.string.wear_procedure_battery), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
    }

    /**
     * Values of zero or less are dropped; each positive count is only logged, and the toast text
     * does not include the number.
     */
    private fun subscribeToFewSecondsBeforeTurnOff(): Disposable {
        return model.remainingSecondsSubject
                .filter { it > 0 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}) {
                    Log.d(TAG, "Device will auto log off in $it seconds")
                    if (fragmentIsVisible) {
                        context?.let {
                            Toast.makeText(it, getString(R.string.wear_procedure_auto_off), Toast.LENGTH_LONG).show()
                        }
                    }
                }
    }

    /**
     * Reacts to setup steps. Voice feedback is read once per event, and each error branch speaks
     * first and then opens the dialog that matches the step.
     */
    private fun subscribeToSetupWearEvents(): Disposable {
        return model.setupWearProcedureSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}) {
                    // Read on every event, so a toggle made while the screen is shown takes effect
                    // on the next notice.
                    val voiceFeedbackEnabled = context?.let {
                        WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)
                    } ?: true

                    // The subject's value type allows null, so null is handled as its own case and
                    // only logged.
                    when (it) {
                        null -> {
                            Log.e(TAG, "SetupWearProcedureEnum null!")
                        }
                        // Setup start redraws the setup view and the rotation sense from the
                        // model.
                        SetupWearProcedureEnum.STARTED -> {
                            viewExtension?.setupProcedure()
                            viewExtension?.setupChangeSense(clockWise = model.isClockWise)
                        }
                        SetupWearProcedureEnum.LOCKED -> {
                            if (voiceFeedbackEnabled) {
                                context?.let { context ->
                                    TextToSpeechUtils.notify(
                                            context,
                                            textToSpeech,
                                            R.string.device_locked
                                    )
                                }
                            }
                            onSetupLocked()
                        }

                        // Speech needs the link still CONNECTED as well as voice feedback; the
                        // dialog is shown in every case.
                        SetupWearProcedureEnum.BLUETOOTH_ERROR -> {
                            if (communication.status == CommunicationStatus.CONNECTED && voiceFeedbackEnabled) {
                                context?.let { context ->
                                    TextToSpeechUtils.notify(
                                            context,
                                            textToSpeech,
                                            R.string.bluetooth_error
                                    )
                                }
                            }

                            onSetupBluetoothError()
                        }

                        // Speaks the USB notice when allowed, then shows the resume-or-cancel
                        // dialog.
                        SetupWearProcedureEnum.USB_LINKED -> {
                            context?.let {
                                if (voiceFeedbackEnabled) {
                                    TextToSpeechUtils.notify(
                                            it,
                                            textToSpeech,
                                            R.string.usb_linked
                                    )
                                }
                            }

                            onSetupLinked()
                        }

                        // Unlike the other branches, the dialog here is shown only when a context
                        // exists.
                        SetupWearProcedureEnum.NETWORK_ERROR -> {
                            context?.let {
                                if (voiceFeedbackEnabled) {
                                    TextToSpeechUtils.notify(
                                            it,
                                            textToSpeech,
                                            R.string.network_error
                                    )
                                }
                                showSetupNetworkErrorDialog()
                            }
                        }

                        // Setup done: the layout is chosen by procedure type, then the log text
                        // and photo area are cleared.
                        SetupWearProcedureEnum.COMPLETED -> {
                            if (model.wearProcedureType == WearProcedureType.TYRE_TREAD) {
                                viewExtension?.resetToTyre()
                            } else {
                                viewExtension?.resetToDisk(model.rearBrakesEnabled)
                            }

                            viewExtension?.resetProcedureLogText()
                            viewExtension?.resetProcedureImageView()
                        }
                    }
                }
    }

    /**
     * The message passes through replaceLeSubstrings before display; OK exits the procedure.
     */
    private fun onSetupLocked() {
        val title = getString(R.string.device_locked)
        val message = getString(R.string.wear_procedure_locked)
        showFailureDialog(title, message.replaceLeSubstrings(), true)
    }

    /**
     * Same dialog text as the photo step's Bluetooth error, but OK here always exits.
     */
    private fun onSetupBluetoothError() {
        val title = getString(R.string.bluetooth_error)
        val message = getString(R.string.wear_procedure_bluetooth_error)
        showFailureDialog(title, message, true)
    }

    /**
     * Resume calls model.restartSetup; cancel exits through the activity. A host of another type
     * makes cancel do nothing.
     */
    private fun onSetupLinked() {
        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.usb_linked))
                .setMessage(getString(R.string.wear_procedure_usb_linked))
                .setOkButton(getString(R.string.resume_procedure), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        model.restartSetup()
                    }
                })
                .setCancelButton(getString(R.string.cancel_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        val activity = activity as? WearProcedureActivity
                        activity?.exitWearProcedure()
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)
    }

    /**
     * The text depends on model.isNetworkConnected: connected gives the generic network error, not
     * connected gives the network-off text.
     */
    private fun showSetupNetworkErrorDialog() {
        val message = if (model.isNetworkConnected) {
            getString(R.string.wear_procedure_network_error)
        } else {
            getString(R.string.wear_procedure_network_off)
        }
        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.network_error))
                .setMessage(message)
                .setPositiveStatus(false)
                .setOkButton(getString(R.string.retry_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        // Retry restarts the whole setup, not the current photo.
                        model.restartSetup()
                    }
                })
                .setCancelButton(getString(R.string.stop_procedure), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        val activity = activity as? WearProcedureActivity
                        activity?.exitWearProcedure()
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)
    }

    /**
     * Uses a DisposableObserver so the subscription can be added to compositeDisposable; an error
     * is logged and ends the stream until the next onStart.
     */
    private fun subscribeToProcedureWearEvents() : Disposable {
        return model.wearEstimationEventSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object: DisposableObserver<WearEstimationEvent>() {
                    override fun onError(e: Throwable) {
                        Log.e(TAG, "subscribeToProcedureWearEvents ${e.localizedMessage ?: ""}")
                    }

                    override fun onNext(t: WearEstimationEvent) {

                        /*
                        voiceFeedbackEnabled = true, Enable voice feedback.
                        voiceFeedbackEnabled = false, Do NOT enable voice feedback.
*/
                        val voiceFeedbackEnabled = context?.let {
                            WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)
                        } ?: true


                        // Events that use wearType, position or index force-unwrap them with !!,
                        // so the model must fill them in for those event kinds or this throws.
                        when (t.event) {
                            // READY is applied only in PHOTO_WAIT or ON; in any other status it is
                            // ignored.
                            WearEstimationEventEnum.READY -> {
                                if (model.wearProcedureStatus == WearProcedureStatusEnum.PHOTO_WAIT ||
                                        model.wearProcedureStatus == WearProcedureStatusEnum.ON) {
                                    // The image view for a disc may be the secondary one; see
                                    // isPrimaryImageView.
                                    viewExtension?.setDefaultState(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                    viewExtension?.readyForPhoto(t.position!!)

                                    val wearIterations = if (t.wearType!! == WearType.DISC) {
                                        model.diskIterations
                                    } else {
                                        model.tyreIterations
                                    }
                                    // index counts from zero: index 1 with diskIterations 3 shows
                                    // 2 of 3.
                                    viewExtension?.setWearIterations(t.index!! + 1, wearIterations)

                                    // Progress is spoken only when more than one iteration is
                                    // configured; wear_done_progress is formatted with the shown
                                    // index and the total, 2 and 3 in the example above.
                                    if (wearIterations > 1 && voiceFeedbackEnabled) {
                                        val speechText = String.format(
                                                getString(R.string.wear_done_progress) ,
                                                t.index!! + 1,
                                                wearIterations
                                        )
                                        TextToSpeechUtils.notify(textToSpeech, speechText)
                                    }
                                    viewExtension?.enableVoiceFeedbackButton(model.canChangeProcedureSettings)
                                    viewExtension?.enableChangeSense(model.canChangeProcedureSettings)
                                    viewExtension?.enableRearBrakesButton(model.canChangeProcedureSettings && model.currentWearEstimateReference?.wearType == WearType.DISC)
                                    viewExtension?.setTutorialEnabled(model.canChangeProcedureSettings)
                                    // The start tutorial is shown unforced, so only on its first
                                    // showing or for the rear brakes follow-up; see
                                    // showStartProcedure.
                                    if (model.canChangeProcedureSettings) showStartProcedure(false)
                                }
                            }

                            // In COMPLETED or RESTART_PROCEDURE the settings are not locked; only
                            // RESTART_PROCEDURE resets the measured element, and COMPLETED changes
                            // nothing.
                            WearEstimationEventEnum.PHOTO_STARTED -> {
                                if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED ||
                                        model.wearProcedureStatus == WearProcedureStatusEnum.RESTART_PROCEDURE) {
                                    if (model.wearProcedureStatus == WearProcedureStatusEnum.RESTART_PROCEDURE) {
                                        viewExtension?.resetWearElement(t.wearType!!, t.position!!)
                                    }
                                } else {
                                    // A photo has started: every setting is locked and a running
                                    // tutorial is stopped after the waiting state is drawn.
                                    viewExtension?.enableChangeSense(false)
                                    viewExtension?.enableRearBrakesButton(false)
                                    viewExtension?.enableVoiceFeedbackButton(false)
                                    viewExtension?.setTutorialEnabled(false)

                                    viewExtension?.waitForWear(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                    if (viewExtension?.tutorialInProgress == true) viewExtension?.stopTutorial()
                                }
                            }

                            // Only the log text and the iteration counter are reset here; the
                            // measured value is drawn by onWearEstimated from the LiveData.
                            WearEstimationEventEnum.WEAR_OBTAINED -> {
                                viewExtension?.resetProcedureLogText()
                                viewExtension?.resetWearIterations()
                            }

                            // Closes whatever dialog is open, since a single estimate has arrived.
                            WearEstimationEventEnum.SINGLE_WEAR_OBTAINED -> {
                                alertDialog?.dismiss()
                            }
                            // The element goes back to its default look before the retry-or-stop
                            // network dialog opens.
                            WearEstimationEventEnum.NETWORK_ERROR -> {
                                viewExtension?.setDefaultState(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                if (voiceFeedbackEnabled) {
                                    context?.let { context ->
                                        TextToSpeechUtils.notify(
                                                context,
                                                textToSpeech,
                                                R.string.network_error
                                        )
                                    }
                                }
                                showPhotoNetworkErrorDialog()
                            }

                            // The element is always reset; speech and the dialog follow only while
                            // the model is still connected to the selected device.
                            WearEstimationEventEnum.BLUETOOTH_ERROR -> {
                                viewExtension?.setDefaultState(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                if (model.isConnectedToSelectedDevice()) {
                                    if (voiceFeedbackEnabled) {
                                        context?.let { context ->
                                            TextToSpeechUtils.notify(
                                                    context,
                                                    textToSpeech,
                                                    R.string.bluetooth_error
                                            )
                                        }
                                    }

                                    showProcedureBluetoothErrorDialog()
                                }
                            }

                            // Resume in this dialog restarts from the photo step, not from setup.
                            WearEstimationEventEnum.USB_LINKED -> {
                                viewExtension?.setDefaultState(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                if (voiceFeedbackEnabled) {
                                    context?.let { context ->
                                        TextToSpeechUtils.notify(
                                                context,
                                                textToSpeech,
                                                R.string.usb_linked
                                        )
                                    }
                                }

                                showProcedureUsbLinkedDialog()
                            }

                            // OK on the dialog that follows restarts the photo step.
                            WearEstimationEventEnum.PHOTO_INVALID -> {
                                viewExtension?.setDefaultState(t.wearType!!, t.position!!, isPrimaryImageView(t.wearType))
                                if (voiceFeedbackEnabled) {
                                    context?.let { context ->
                                        TextToSpeechUtils.notify(
                                                context,
                                                textToSpeech,
                                                R.string.invalid_measure
                                        )
                                    }
                                }
                                showPhotoInvalidDialog()
                            }
                            else -> {
                                // Other event kinds are only logged.
                                Log.d(TAG, "Received ${t.event} procedure event")
                            }
                        }
                    }

                    // The end of the stream needs no action.
                    override fun onComplete() {
                    }

                })
    }

    /**
     * When the procedure is COMPLETED, OK only closes the dialog and the completed results are
     * drawn again right away; otherwise OK exits.
     */
    private fun showProcedureBluetoothErrorDialog() {
        val title = getString(R.string.bluetooth_error)
        val message = getString(R.string.wear_procedure_bluetooth_error)

        // Confirming the dialog exits the procedure only if it is not completed yet.
        val fromResourceNotConnected = !(model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED )

        showFailureDialog(title, message, fromResourceNotConnected)
        if(!fromResourceNotConnected) procedureCompletedUI()
    }

    /**
     * The whole dialog is skipped when the fragment is detached.
     */
    private fun showPhotoNetworkErrorDialog() {
        context?.let {
            val message = if (model.isNetworkConnected) {
                getString(R.string.wear_procedure_network_error)
            } else {
                getString(R.string.wear_procedure_network_off)
            }
            alertDialog?.dismiss()
            alertDialog = CustomDialog.Builder()
                    .setTitle(getString(R.string.network_error))
                    .setMessage(message)
                    .setPositiveStatus(false)
                    .setOkButton(getString(R.string.retry_dialog), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            // Retry force-unwraps the current reference, so one must exist when
                            // the button is tapped; the element is drawn as waiting and the model
                            // restarts from the photo upload.
                            model.currentWearEstimateReference!!.let {
                                viewExtension?.waitForWear(it.wearType, it.position)
                                model.restartFromPhotoUpload()
                            }
                        }
                    })
                    .setCancelButton(getString(R.string.stop_dialog), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            // Stop during a single estimation ends only that estimation and
                            // redraws the completed view if the model is then COMPLETED; otherwise
                            // the procedure is exited.
                            if (model.singleEstimationRequested) {
                                model.stopSingleWearEstimation()
                                if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) procedureCompletedUI()
                            } else {
                                val activity = activity as? WearProcedureActivity
                                activity?.exitWearProcedure()
                            }
                        }
                    }).build()

            alertDialog?.show(parentFragmentManager, TAG)
        }
    }

    /**
     * Same texts as the setup USB dialog, but resume calls restartFromPhotoProcedure and the
     * cancel button is a stop with the single estimation rule.
     */
    private fun showProcedureUsbLinkedDialog() {
        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.usb_linked))
                .setMessage(getString(R.string.wear_procedure_usb_linked))
                .setOkButton(getString(R.string.resume_procedure), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        model.restartFromPhotoProcedure()
                    }
                })
                .setCancelButton(getString(R.string.stop_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        if (model.singleEstimationRequested) {
                            model.stopSingleWearEstimation()
                            if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) procedureCompletedUI()
                        } else {
                            val activity = activity as? WearProcedureActivity
                            activity?.exitWearProcedure()
                        }
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)
    }

    /**
     * Has only an OK button, so an invalid measure always leads to restarting the photo step.
     */
    private fun showPhotoInvalidDialog() {
        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.invalid_measure))
                .setMessage(getString(R.string.wear_procedure_invalid_measure))
                .setPositiveStatus(false)
                .setOkButton(getString(R.string.ok_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        model.restartFromPhotoProcedure()
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)

    }

    /**
     * Draws the completed results and, after fixed delays, re-enables the end button and may show
     * one first-time tutorial. It is called both on completion and after each ended single
     * estimation or error dialog shown in that state.
     */
    private fun procedureCompletedUI() {
        // Set orientation as unspecified only if activity was not started from graph
        val activity = activity as? WearProcedureActivity
        // Only an exact false releases the orientation; true, or a host of another type (null),
        // keeps what was requested.
        if (activity?.fromGraphToWearProcedure == false) {
            this.activity?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Animated here, unlike the restore paths, which pass false.
        viewExtension?.procedureCompleted(model.getAllWearEstimated(), model.wearProcedureType, true)
        // A TimerTask runs on the timer's own thread, so the button is changed through
        // runOnUiThread; if the activity is gone by then nothing happens.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                this@WearProcedureFragment.activity?.runOnUiThread {
                    view?.findViewById<Button>(R.id.end_procedure_button)?.let { button ->
                        button.alpha = 1.0f
                        button.isClickable = true
                    }
                }
            }
        }, 1000L) // Delay in milliseconds
        // The wheels measured take a tap again (to be measured again) from the same moment.
        Timer().schedule(ProcedureCompletedUiTask(this), 1000L)

        // Tutorials need a context and a visible fragment; at most one is scheduled per call, the
        // completed tutorial before the notes tutorial.
        context?.let {
            if (isVisible) {
                // Each tutorial is marked as presented when it is shown, so each appears
                // automatically only once; the question button can still show the completed
                // tutorial again.
                if (!WearProcedureSharedPreferences.wasProcedureCompletedTutorialPresented(it)) {
                    // The field is replaced, so onDestroyView cancels the timer from the most
                    // recent call.
                    tutorialTimer = Timer()
                    tutorialTimer.schedule(object : TimerTask() {
                        override fun run() {
                            this@WearProcedureFragment.activity?.runOnUiThread {
                                viewExtension?.showProcedureCompletedTutorial()
                                WearProcedureSharedPreferences.setProcedureCompletedTutorialPresented(it)
                            }
                        }
                    }, 500L) // Delay in milliseconds
                } else if (!WearProcedureSharedPreferences.wasNotesTutorialPresented(it)) {
                    tutorialTimer = Timer()
                    tutorialTimer.schedule(object : TimerTask() {
                        override fun run() {
                            this@WearProcedureFragment.activity?.runOnUiThread {
                                viewExtension?.showNotesTutorial()
                                WearProcedureSharedPreferences.setNotesTutorialPresented(it)
                            }
                        }
                    }, 500L) // Delay in milliseconds
                }
            }
        }
        // Runs right away, before any of the delayed tasks.
        viewExtension?.animateDeviceOrientation()
    }

    /**
     * Called from the LiveData with a reference and an optional estimate; a null estimate means no
     * final result and is handled as a final network error.
     */
    private fun onWearEstimated(reference: WearEstimateReference, wearEstimate: WearEstimate?) {
        // wear and status are force-unwrapped, so a non-null estimate must carry both. The draw is
        // animated unless the procedure is already COMPLETED.
        if (wearEstimate != null) {
            viewExtension?.wearCompleted(
                    wear = wearEstimate.wear!!,
                    wearType = reference.wearType,
                    wearPosition = reference.position,
                    isPrimary = isPrimaryImageView(reference.wearType),
                    status = wearEstimate.status!!,
                    animate = model.wearProcedureStatus != WearProcedureStatusEnum.COMPLETED
            )
        } else {
            // Speaks only with a context and voice feedback on; the dialog below opens regardless.
            context?.let {
                if (WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)) {
                    TextToSpeechUtils.notify(
                            it,
                            textToSpeech,
                            R.string.network_error
                    )
                }
            }
            onFinalWearNetworkError()
        }

    }

    /**
     * Retry draws the waiting state and asks the model for the final wear again; it needs a
     * current reference. Stop follows the same single estimation rule as the other network
     * dialogs.
     */
    private fun onFinalWearNetworkError() {
        val message = if (model.isNetworkConnected) {
            getString(R.string.wear_procedure_network_error)
        } else {
            getString(R.string.wear_procedure_network_off)
        }

        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.network_error))
                .setMessage(message)
                .setOkButton(getString(R.string.retry_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        model.currentWearEstimateReference!!.let {
                            viewExtension?.waitForWear(it.wearType, it.position)
                            model.getFinalWear()
                        }

                    }
                })
                .setCancelButton(getString(R.string.stop_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        if (model.singleEstimationRequested) {
                            model.stopSingleWearEstimation()
                            if (model.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) procedureCompletedUI()
                        } else {
                            val activity = activity as? WearProcedureActivity
                            activity?.exitWearProcedure()
                        }
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)
    }

    /**
     * Tyres always use the primary view. A disc, or a null type, uses it too, except during a
     * single estimation in a FAST_CHECK procedure. Example: DISC, single, FAST_CHECK gives false;
     * DISC, single, TYRE_TREAD gives true.
     */
    private fun isPrimaryImageView(wearType: WearType?): Boolean {
        if (wearType == WearType.TYRE) {
            return true
        }

        if (model.singleEstimationRequested &&
                model.wearProcedureType == WearProcedureType.FAST_CHECK) {
            return false
        }

        return true
    }

    /**
     * Speaks the completion notice when allowed, then draws the completed results.
     */
    private fun subscribeToWearProcedureCompleted(): Disposable {
        return model.procedureWearCompletedSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}) {

                    val voiceFeedbackEnabled = context?.let {
                        WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)
                    } ?: true

                    Log.d(TAG, "Received procedureWearCompleted event")
                    // With no context the flag falls back to true, but nothing is spoken because
                    // the speech itself needs a context.
                    if (voiceFeedbackEnabled) {
                        context?.let { context ->
                            Log.d(TAG, "Speech procedureWearCompleted event")
                            TextToSpeechUtils.notify(
                                    context,
                                    textToSpeech,
                                    R.string.wear_procedure_completed
                            )
                        }
                    }
                    procedureCompletedUI()
                }
    }

    /**
     * Each event resets the view to the tyre layout and then hands the emitted value unchanged to
     * a new ChangeToTyreHandler built with this fragment.
     */
    private fun subscribeToChangeToTyre(): Disposable {
        return model.changeToTyreSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { Log.e(TAG, it.localizedMessage ?: "") }, onComplete = {}, onNext = {
                    viewExtension?.resetToTyre()
                    // The tyres follow the discs once the view has been shown (the handler waits in manual mode).
                    ChangeToTyreHandler(this)(it)
                })
    }

    /**
     * One OK button only; exit happens only when finishActivity is true, and the activity is
     * looked up when the button is tapped.
     */
    private fun showFailureDialog(title: String, message: String, finishActivity: Boolean) {
        alertDialog?.dismiss()
        alertDialog = CustomDialog.Builder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveStatus(false)
                .setOkButton(getString(R.string.ok_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        if (finishActivity) {
                            val activity = activity as? WearProcedureActivity
                            activity?.exitWearProcedure()
                        }
                    }
                }).build()

        alertDialog?.show(parentFragmentManager, TAG)
    }

    /**
     * Wires twenty tap targets, five per wheel: tyre image, disc image, score, second image and
     * second score. Every one calls requestSingleWearEstimation; the layout must contain every id
     * or findViewById returns null and setting the listener throws.
     */
    private fun listenToWearViewsInteraction() {

        // With no view, no listeners are attached.
        this@WearProcedureFragment.view?.let { view ->
            view.findViewById<ImageView>(R.id.front_left_tyre_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.TYRE, WearPosition.FRONT_LEFT)
            }

            view.findViewById<ImageView>(R.id.front_left_disc_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_LEFT)
            }

            // The main score maps to DISC only in a DISC_BRAKE procedure and to TYRE in any other;
            // example: TYRE_TREAD gives TYRE at FRONT_LEFT.
            view.findViewById<ConstraintLayout>(R.id.front_left_score).setOnClickListener {
                val wearType = if (model.wearProcedureType == WearProcedureType.DISC_BRAKE) {
                    WearType.DISC
                } else {
                    WearType.TYRE
                }
                requestSingleWearEstimation(wearType, WearPosition.FRONT_LEFT)
            }

            // The second image and second score always request the disc at that wheel.
            view.findViewById<ImageView>(R.id.front_left_second_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_LEFT)
            }

            view.findViewById<ConstraintLayout>(R.id.front_left_second_score).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_LEFT)
            }

            view.findViewById<ImageView>(R.id.front_right_tyre_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.TYRE, WearPosition.FRONT_RIGHT)
            }

            view.findViewById<ImageView>(R.id.front_right_disc_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_RIGHT)
            }

            view.findViewById<ConstraintLayout>(R.id.front_right_score).setOnClickListener {
                val wearType = if (model.wearProcedureType == WearProcedureType.DISC_BRAKE) {
                    WearType.DISC
                } else {
                    WearType.TYRE
                }
                requestSingleWearEstimation(wearType, WearPosition.FRONT_RIGHT)
            }

            view.findViewById<ImageView>(R.id.front_right_second_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_RIGHT)
            }

            view.findViewById<ConstraintLayout>(R.id.front_right_second_score).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.FRONT_RIGHT)
            }

            view.findViewById<ImageView>(R.id.rear_left_tyre_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.TYRE, WearPosition.REAR_LEFT)
            }

            view.findViewById<ImageView>(R.id.rear_left_disc_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_LEFT)
            }

            view.findViewById<ConstraintLayout>(R.id.rear_left_score).setOnClickListener {
                val wearType = if (model.wearProcedureType == WearProcedureType.DISC_BRAKE) {
                    WearType.DISC
                } else {
                    WearType.TYRE
                }
                requestSingleWearEstimation(wearType, WearPosition.REAR_LEFT)
            }

            view.findViewById<ImageView>(R.id.rear_left_second_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_LEFT)
            }

            view.findViewById<ConstraintLayout>(R.id.rear_left_second_score).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_LEFT)
            }

            view.findViewById<ImageView>(R.id.rear_right_tyre_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.TYRE, WearPosition.REAR_RIGHT)
            }

            view.findViewById<ImageView>(R.id.rear_right_disc_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_RIGHT)
            }

            view.findViewById<ConstraintLayout>(R.id.rear_right_score).setOnClickListener {
                val wearType = if (model.wearProcedureType == WearProcedureType.DISC_BRAKE) {
                    WearType.DISC
                } else {
                    WearType.TYRE
                }
                requestSingleWearEstimation(wearType, WearPosition.REAR_RIGHT)
            }

            view.findViewById<ImageView>(R.id.rear_right_second_iv).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_RIGHT)
            }

            view.findViewById<ConstraintLayout>(R.id.rear_right_second_score).setOnClickListener {
                requestSingleWearEstimation(WearType.DISC, WearPosition.REAR_RIGHT)
            }
        }
    }

    /**
     * Taps are ignored during a tutorial, and the model decides whether the request is accepted; a
     * false result changes nothing on screen.
     */
    private fun requestSingleWearEstimation(wearType: WearType, wearPosition: WearPosition) {
        Log.d(TAG, "Requested estimation on $wearPosition $wearType Tutorial in progress? ${viewExtension?.tutorialInProgress}")
        if (viewExtension?.tutorialInProgress == true) return
        // When accepted, portrait is locked, the end button is hidden and made unclickable, the
        // wheel is highlighted, and the button comes back after 1000 ms.
        if (model.requestSingleWearEstimation(wearType, wearPosition)) {
            // Lock the orientation to portrait while the single estimation is requested.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            view?.findViewById<Button>(R.id.end_procedure_button)?.alpha = 0.0f
            view?.findViewById<Button>(R.id.end_procedure_button)?.isClickable = false
            viewExtension?.highlightSelectedView(wearPosition, wearType, model.wearProcedureType, true)
            // Same delayed re-enable as in procedureCompletedUI, run through runOnUiThread from
            // the timer thread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        view?.findViewById<Button>(R.id.end_procedure_button)?.let { button ->
                            button.alpha = 1.0f
                            button.isClickable = true
                        }
                    }
                }
            }, 1000L)
        }
    }

    /**
     * Reads this.view, so it must run after onCreateView; every button except mock start ignores
     * taps during a tutorial.
     */
    private fun setupButtons() {
        this@WearProcedureFragment.view?.let { view ->
            view.findViewById<Button>(R.id.mock_start_button).run {
                // Only visibility depends on mock mode; the click listener is attached in either
                // case.
                visibility = if (isMockMode(requireContext())) View.VISIBLE else View.GONE
                setOnClickListener(MockStartButtonClickListener(this@WearProcedureFragment))
            }

            // Back is handled by the activity's onBackPressed.
            view.findViewById<ImageView>(R.id.back_button).setOnClickListener {
                Log.d(TAG, "back button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener
                activity?.onBackPressed()
            }

            // Toggles rear brakes. The view animates to the new state before the model is asked,
            // and the disc layout is rebuilt only when the model reports the change took effect.
            // Example: false becomes true, then resetToDisk(true) runs if enableRearBrakes(true)
            // returns true.
            view.findViewById<Button>(R.id.rear_brakes_button).setOnClickListener {
                Log.d(TAG, "rear brakes button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener
                val enabled = !model.rearBrakesEnabled
                viewExtension?.enableRearBrakes(enabled, animated = true)
                if (model.enableRearBrakes(enabled)) {
                    viewExtension?.resetToDisk(enabled)
                }
            }
            // The model flips the sense first, so the rotation is drawn with the new positions
            // order; with no current reference, only the model changes.
            view.findViewById<ConstraintLayout>(R.id.change_sense).setOnClickListener {
                Log.d(TAG, "change sense button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener
                model.changeOrientation()
                model.currentWearEstimateReference?.wearType?.let {
                    viewExtension?.rotateChangeSense(it, model.getPositionsOrder())
                }
            }


            // During a single estimation the button ends it and redraws the completed view;
            // otherwise it goes to the report.
            view.findViewById<Button>(R.id.end_procedure_button).setOnClickListener {
                Log.d(TAG, "end procedure/cancel procedure button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener

                if (model.singleEstimationRequested) {
                    model.stopSingleWearEstimation()
                    procedureCompletedUI()
                } else {
                    (activity as? WearProcedureActivity)?.goToCreateReport()
                }
            }

            // Opens the notes through the activity; a host of another type does nothing.
            view.findViewById<ImageButton>(R.id.notes_button).setOnClickListener {
                Log.d(TAG, "Notes button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener
                (activity as? WearProcedureActivity)?.goToNotes()
            }

            // Flips the stored voice flag. Without a context it reads true and only the view
            // changes; with one, the new value is saved and a confirmation is spoken even when
            // feedback was just turned off. Example: true becomes false, is saved, and the
            // disabled text is spoken.
            view.findViewById<ConstraintLayout>(R.id.voice_feedback).setOnClickListener {
                Log.d(TAG, "voice feedback button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener
                val voiceFeedbackEnabled = context?.let {
                    WearProcedureSharedPreferences.isVoiceFeedbackEnabled(it)
                } ?: true
                val enableVoiceFeedback = !voiceFeedbackEnabled
                viewExtension?.enableVoiceFeedback(enableVoiceFeedback)

                context?.let {
                    WearProcedureSharedPreferences.setVoiceFeedbackFlag(it, enableVoiceFeedback)
                    val text = if (enableVoiceFeedback) {
                        getString(R.string.voice_feedback_enabled)
                    } else {
                        getString(R.string.voice_feedback_disabled)
                    }
                    TextToSpeechUtils.notify(
                            textToSpeech,
                            text
                    )
                }


            }

            // Help depends on the status: PHOTO_WAIT forces the start tutorial, COMPLETED shows
            // the completed tutorial, and other statuses do nothing.
            view.findViewById<ImageView>(R.id.question_button).setOnClickListener {
                Log.d(TAG, "question button onClickListener. Tutorial in progress? ${viewExtension?.tutorialInProgress}")
                if (viewExtension?.tutorialInProgress == true) return@setOnClickListener

                when (model.wearProcedureStatus) {
                    WearProcedureStatusEnum.PHOTO_WAIT -> {
                        showStartProcedure(true)
                    }
                    WearProcedureStatusEnum.COMPLETED -> {
                        viewExtension?.showProcedureCompletedTutorial()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Needs a context and a visible fragment. A forced call, or the first showing, plays the full
     * start tutorial; otherwise a procedure that is not TYRE_TREAD gets the rear brakes tutorial
     * once.
     */
    private fun showStartProcedure(forceShow: Boolean) {
        context?.let {
            if (!isVisible) return
            // The brakes step is included unless the procedure is TYRE_TREAD.
            if (forceShow || !WearProcedureSharedPreferences.wasStartProcedureTutorialPresented(it)) {
                var rearBrakes = true
                if (model.wearProcedureType == WearProcedureType.TYRE_TREAD) {
                    rearBrakes = false
                }
                viewExtension?.showStartProcedureTutorial(brakesButton = rearBrakes)
                WearProcedureSharedPreferences.setStartProcedureTutorialPresented(it)
                // For disc procedures the full tutorial already covers the brakes button, so the
                // separate brakes tutorial is also marked as presented.
                if (model.wearProcedureType != WearProcedureType.TYRE_TREAD) WearProcedureSharedPreferences.setRearBrakesTutorialPresented(it)
            } else if (model.wearProcedureType != WearProcedureType.TYRE_TREAD && !WearProcedureSharedPreferences.wasRearBrakesTutorialPresented(it)) {
                // This branch is reached only for procedures other than TYRE_TREAD, so rearBrakes
                // stays true here.
                var rearBrakes = true
                if (model.wearProcedureType == WearProcedureType.TYRE_TREAD) {
                    rearBrakes = false
                }
                viewExtension?.showBrakeButtonTutorial(endTutorial = rearBrakes)
                WearProcedureSharedPreferences.setRearBrakesTutorialPresented(it)
            }
        }
    }
}
