/*
 * Runs the onboarding step that searches over Bluetooth for the one device whose filtered name
 * matches the name chosen earlier in the host activity, then hands that device on to the
 * connection step. Status changes from the shared Communication object drive everything: the first
 * change to Bluetooth-enabled starts a scan, a change to disabled asks the user to switch
 * Bluetooth on, and a connection to the selected device jumps straight to settings. While a scan
 * runs, a push-button animation plays and discovery results for the selected device are held back
 * until it ends. onViewCreated must run before onResume, because it sets the communication and
 * deviceName fields that every other method reads.
 */
package com.velnelin.laserexaminer.app.onboard.connection

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceDiscoveryListener
import com.velnelin.carelib.communication.events.DeviceFoundEvent
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminer.utils.replaceLeSubstrings
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Timer
import java.util.TimerTask

class OnboardDiscoverFragment : Fragment() {

    /**
     * Taken from the host OnboardBaseActivity in onViewCreated, so the fragment shares its
     * connection and scan state with the activity.
     */
    private lateinit var communication: Communication

    /**
     * Stays true until two seconds after a push-button animation starts; while it is true,
     * onDeviceFound only logs a match and leaves the hand-off to the animation timer task.
     */
    private var waitForAnimation = true
    private var waitForAnimationTimer = Timer()
    /**
     * Only ever cancelled and replaced, in onPause.
     */
    private var lookingForTextViewTimer = Timer()
    /**
     * Cancelled by any onDeviceFound event, whichever device it reports, and replaced on each
     * startScanTimer call.
     */
    private var noDeviceFoundTimer = Timer()
    private var gpsErrorDialog : CustomDialog? = null
    /**
     * Null until the first status check, so the first check always counts as a change and triggers
     * a scan, the Bluetooth-off dialog or the (once-only) not-supported dialog.
     */
    private var isBluetoothEnabled: Boolean? = null

    /**
     * Target name compared with LEDeviceFilter.getDeviceName of each advertised or connected
     * device name.
     */
    private lateinit var deviceName: String

    companion object {
        /**
         * Request codes only tie onActivityResult and onRequestPermissionsResult back to the
         * request this fragment made.
         */
        private val REQUEST_ENABLE_BT = 23
        private val REQ_CODE_ACCESS_LOCATION = 32
        val TAG = this::class.qualifiedName
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboard_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reset on each new view, so a recreated view waits for its own animation before
        // navigating.
        waitForAnimation = true

        (activity as OnboardBaseActivity).let {
            communication = it.communication
            // Falls back to an empty string so the lateinit field is always set; the missing name
            // is only logged.
            deviceName = it.viewModel.deviceName?:""
            if (deviceName == "") {
                Log.e(TAG, "Device name is null")
            }
        }

        // When a connection already exists, nothing here starts a scan; otherwise the status check
        // below may start one or show a Bluetooth dialog.
        if(communication.isConnected) {
            val currentName = communication.currentDevice?.name
            Log.d(TAG, "Connected to device $currentName")
            currentName?.let {
                val deviceName = LEDeviceFilter.getDeviceName(it)
                if(deviceName == this.deviceName) {
                    Log.d(TAG, "Connected to selected device")
                }
            }
        }
        else {
            onCommunicationStatusChanged()
        }
        requireView().findViewById<TextView>(R.id.onboard_switch_on_title_tv).text = replaceLeSubstrings(requireView().findViewById<TextView>(R.id.onboard_switch_on_title_tv).text.toString())
        // The localized string takes deviceName as its format argument, so the text names the
        // device being searched for.
        requireView().findViewById<TextView>(R.id.onboard_switch_on_log_tv).text = String.format(replaceLeSubstrings(getString(R.string.looking_for_laser_examiner)), deviceName)
        // Replays the animation whenever a scan is under way at this point, including one just
        // started by the status check above.
        if(communication.status == CommunicationStatus.SCANNING) {
            animatePushButton()
        }
    }

    /**
     * Fades the button in and slides it from 300 px left of its place over 1500 ms, then turns on
     * the device image. The timer task waits 1500 + 500 = 2000 ms, clears waitForAnimation and
     * looks through devices already found, because onDeviceFound ignored matches while the
     * animation ran. The task runs on the Timer's background thread, not the main thread.
     */
    private fun animatePushButton() {
        val pushButton: View? = view?.findViewById(R.id.push_device_button_view)
        pushButton?.let {
            it.alpha = 0f
            it.translationX = -300f
        }
        val deviceImageView : ImageView? = view?.findViewById(R.id.laser_examiner_iv)
        val animator = ObjectAnimator.ofFloat(pushButton, "alpha", 1f).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {
                }
                override fun onAnimationEnd(p0: Animator?) {
                    deviceImageView?.setImageResource(R.drawable.laser_examiner_on)
                }
                override fun onAnimationCancel(p0: Animator?) {
                }
                override fun onAnimationRepeat(p0: Animator?) {
                }
            })
        }
        val animator2 = ObjectAnimator.ofFloat(pushButton, "translationX", 0f)
        animator.let {
            it.duration = 1500
            // Both animators share the 1500 ms duration, so the fade and the slide end together.
            animator2.duration = it.duration
        }
        val animationList = listOf<Animator>(animator, animator2)
        val animation = AnimatorSet().apply {
            playTogether(animationList)
        }
        animation.start()

        waitForAnimationTimer.schedule(object : TimerTask() {
            override fun run() {
                waitForAnimation = false
                val device = communication.getDevices().firstOrNull {
                    it.name?.let { name -> LEDeviceFilter.getDeviceName(name) } == deviceName
                }
                device?.let {
                    (activity as? OnboardBaseActivity)?.let {
                        it.goToConnection(device)
                    }
                }
            }
        }, animator.duration + 500)
    }
    override fun onResume() {
        super.onResume()

        // Listeners are registered only while resumed, so status and discovery events are not
        // handled while the fragment is paused.
        communication.addPropertyChangeListener(mCommunicationPropertyChangeListener)
        communication.addDeviceDiscoveryListener(deviceDiscoveryListener)

        // Re-reads the status missed while paused; when it equals the state seen in onViewCreated,
        // no second scan or dialog follows.
        onCommunicationStatusChanged()
    }

    override fun onPause() {
        super.onPause()

        communication.removeDeviceDiscoveryListener(deviceDiscoveryListener)
        communication.removePropertyChangeListener(mCommunicationPropertyChangeListener)

        lookingForTextViewTimer.cancel()
        // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it.
        lookingForTextViewTimer = Timer()
    }

    override fun onDestroy() {
        // A scan is left running across pause and is stopped only when the fragment is destroyed.
        if (isScanning) {
            communication.stopScan()
        }
        // Pausing does not cancel these timers, so their tasks can still run while the fragment is
        // paused; both are cancelled here.
        waitForAnimationTimer.cancel()
        noDeviceFoundTimer.cancel()

        gpsErrorDialog?.dismiss()

        super.onDestroy()
    }

    /**
     * CareLib
     */
    private val mCommunicationPropertyChangeListener = object : PropertyChangeListener {
        override fun propertyChange(evt: PropertyChangeEvent) {
            onCommunicationStatusChanged()
        }
    }
    /**
     * NOT_SUPPORTED is handled first and returns early, so it shows only its own dialog, once, and
     * never the Bluetooth-off dialog. For other statuses, a connection to the selected device goes
     * to settings. Bluetooth is then treated as disabled only for NO_MEDIUM_ACTIVE, and action
     * follows only on a change. Example: null to true scans unless connected, true to false shows
     * the enable dialog, and false to false does nothing, so the dialog is not shown again for
     * repeated events.
     */
    private fun onCommunicationStatusChanged() {
        if (communication.status == CommunicationStatus.NOT_SUPPORTED) {
            // Bluetooth not supported
            Log.d(TAG, "Bluetooth not supported")
            // The first NOT_SUPPORTED event sets false and shows the dialog; later ones return
            // here.
            if (isBluetoothEnabled == false) return
            isBluetoothEnabled = false
            CustomDialog.Builder().setTitle(getString(R.string.bluetooth_not_supported))
                .setMessage(getString(R.string.onboard_bluetooth_not_supported))
                .setPositiveStatus(false)
                .setOkButton(getString(R.string.ok_dialog), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        // Confirming the dialog closes the whole host activity, since onboarding
                        // cannot go on without Bluetooth.
                        activity?.finish()
                    }
                })
                .build().show(parentFragmentManager, TAG)
            return
        }

        when (communication.status) {
            CommunicationStatus.SCANNING -> {
                Log.d(TAG, "Scanning")
            }
            CommunicationStatus.SCANNING_FINISHED -> {
                Log.d(TAG, "Scanning finished")
            }
            CommunicationStatus.CONNECTED -> {
                val deviceName = LEDeviceFilter.getDeviceName(communication.currentDevice?.name)
                if (deviceName == this.deviceName) {
                    // Connected to selected device
                    val activity = (activity as? OnboardBaseActivity)
                    activity?.goToSettings()
                }
            }

            else -> {}
        }

        val prevIsBluetoothEnabled = isBluetoothEnabled
        isBluetoothEnabled = when (communication.status) {
            CommunicationStatus.NOT_SUPPORTED,
            CommunicationStatus.NO_MEDIUM_ACTIVE -> false
            else -> true
        }

        if (isBluetoothEnabled != prevIsBluetoothEnabled) {
            Log.d(TAG, "isBluetoothEnabled: $isBluetoothEnabled")

            if (isBluetoothEnabled == true) {
                if (communication.isConnected) {
                    val currentName = communication.currentDevice?.name
                    Log.d(TAG, "Connected to device $currentName")
                    currentName?.let {
                        val deviceName = LEDeviceFilter.getDeviceName(it)
                        if (deviceName == this.deviceName) {
                            Log.d(TAG, "Connected to selected device")
                        }
                    }
                } else {
                    scanLEDevices()
                }
            } else if (isBluetoothEnabled == false && context != null) {
                CustomDialog.Builder().setTitle(getString(R.string.bluetooth_off))
                    .setMessage(replaceLeSubstrings(getString(R.string.onboard_bluetooth_permission)))
                    .setOkButton(getString(R.string.allow), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            requestBluetoothOn()
                        }
                    })
                    .setCancelButton(getString(R.string.deny), null)
                    .build().show(parentFragmentManager, TAG)
            }
        }
    }

    private val deviceDiscoveryListener = object : DeviceDiscoveryListener {
        override fun onDeviceFound(evt: DeviceFoundEvent) {
            // A found event for any device stops the retry timer for good, including one whose
            // name does not match.
            noDeviceFoundTimer.cancel()
            Log.d(TAG, "Device found: " + evt.deviceInfo.toString())
            evt.deviceInfo.name?.let {
                val deviceName = LEDeviceFilter.getDeviceName(it)
                if (deviceName == this@OnboardDiscoverFragment.deviceName) {
                    Log.d(TAG, "Selected device found")
                    // Matches arriving during the animation are not lost: the animation timer task
                    // later finds them through communication.getDevices().
                    if (!waitForAnimation) {
                        communication.stopScan()
                        val activity = (activity as? OnboardBaseActivity)
                        activity?.goToConnection(evt.deviceInfo)
                    }
                }
            }
        }
    }

    /**
     * Scans only when Bluetooth counts as enabled, no reconnect is under way and no scan is
     * already running. An existing connection is dropped first. A missing scan permission sends
     * the flow to requestScanPermission, which calls back here once it is granted. If startScan
     * throws CareLibException, the trace is printed and neither the animation nor the retry timer
     * starts.
     */
    private fun scanLEDevices() {
        if (canSearchDevices() && !isScanning) {
            if (communication.isConnected) {
                communication.disconnect()
            }
            context?.let {
                if (BluetoothScanPermission.permissionGranted(it)) {
                    try {
                        Log.d(DeviceSettingsActivity.TAG, "Start scanning")
                        communication.startScan()
                        animatePushButton()
                        startScanTimer()
                    } catch (e: CareLibException) {
                        e.printStackTrace()
                    }
                } else {
                    Log.d(DeviceSettingsActivity.TAG, "Must ask access coarse permission")
                    requestScanPermission()
                }
            }
        } else {
            // Asks to enable Bluetooth only when it is known to be off and no reconnect is
            // running. An enabled or not-yet-known state, or a scan already running, only logs.
            if (isReconnecting || isBluetoothEnabled != false) {
                Log.d(DeviceSettingsActivity.TAG, "Could not search devices")
            } else {
                Log.d(DeviceSettingsActivity.TAG, "Bluetooth is not enabled")
                requestBluetoothOn()
            }
        }
    }

    /**
     * Replaces any previous timer, because a cancelled Timer cannot be reused. The first check
     * runs 30 s after the scan starts and then every 30 s.
     */
    private fun startScanTimer() {
        Log.d(TAG, "Start the noDeviceFoundTimer")
        noDeviceFoundTimer.cancel()
        noDeviceFoundTimer = Timer()
        noDeviceFoundTimer.schedule(object : TimerTask() {
            override fun run() {
                // Example: with no devices found, the scan stops at 30 s and restarts at about 35
                // s, and the check runs again near 60 s. Once a device is listed or the status
                // leaves SCANNING, the task cancels itself.
                if (communication.devices.isEmpty() && communication.status == CommunicationStatus.SCANNING) {
                    Log.d(TAG, "No device found. Wait 5 seconds before trying to restart scanning")
                    communication.stopScan()
                    // Sleeps on the Timer's own thread, so the next check cannot start during the
                    // 5 s pause.
                    Thread.sleep(5000)
                    context?.let {
                        // Zero is PackageManager.PERMISSION_GRANTED. The restart happens only
                        // while the fragment still has a context, and the animation is not
                        // replayed.
                        val permissionGranted = ContextCompat.checkSelfPermission(it, BluetoothScanPermission.permissionNeeded) == 0
                        if (permissionGranted) {
                            Log.d(TAG, "Try to restart scanning")
                            try {
                                communication.startScan()
                            } catch (e: CareLibException) {
                                Log.e(TAG, "Could not start scan")
                            }
                        }
                    }
                } else {
                    cancel()
                }
            }
        }, 30000, 30000)
    }

    private val isScanning get() = CommunicationStatus.SCANNING == communication.status
    private val isReconnecting get() = CommunicationStatus.RECONNECTING == communication.status

    private fun canSearchDevices(): Boolean {
        // A null state, before the first status check, counts as not enabled.
        return isBluetoothEnabled == true && !isReconnecting
    }

    /**
     * Bluetooth
     */
    private fun requestBluetoothOn() {
        // Opens the system prompt to turn Bluetooth on; the answer comes back in onActivityResult
        // under REQUEST_ENABLE_BT.
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    /**
     * Shows an explanation dialog before the system permission request. Allow asks the system, and
     * the answer comes back in onRequestPermissionsResult. Deny goes to onScanDevicesDenied.
     */
    private fun requestScanPermission() {
        context?.let {
            if (BluetoothScanPermission.permissionGranted(it)) {
                // Ok, scan
                scanLEDevices()
            } else {
                CustomDialog.Builder().setTitle(getString(R.string.bluetooth_scan_permission_title))
                    .setMessage(getString(R.string.bluetooth_scan_permission_message))
                    .setOkButton(getString(R.string.allow), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            requestPermissions(arrayOf(BluetoothScanPermission.permissionNeeded), REQ_CODE_ACCESS_LOCATION)
                        }
                    })
                    .setCancelButton(getString(R.string.deny), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            onScanDevicesDenied()
                        }
                    })
                    .build().show(parentFragmentManager, TAG)
            }
        }
    }

    /**
     * Second chance after a refusal: allow asks the system again, and deny leaves the screen
     * through the activity's back navigation.
     */
    private fun onScanDevicesDenied() {
        if(context != null) {
            CustomDialog.Builder().setTitle(getString(R.string.bluetooth_scan_denied))
                .setMessage(replaceLeSubstrings(getString(R.string.bluetooth_scan_denied_justify)))
                .setOkButton(getString(R.string.allow), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        requestPermissions(arrayOf(BluetoothScanPermission.permissionNeeded), REQ_CODE_ACCESS_LOCATION)
                    }

                })
                .setCancelButton(getString(R.string.deny), object : CustomDialogDelegate {
                    override fun onClickedButton() {
                        activity?.onBackPressed()
                    }
                })
                .build().show(parentFragmentManager, TAG)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_CODE_ACCESS_LOCATION) {
            // grantResults can be empty when the request is interrupted, and that case is handled
            // as a denial. Only one permission is requested, so only the first result is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Ok, scan
                scanLEDevices()
            } else {
                onScanDevicesDenied()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }
    /**
     * A granted request scans only if the status listener already reports Bluetooth enabled. If
     * the enable transition has already started a scan, the !isScanning check in scanLEDevices
     * makes this call do nothing. If the status has not switched yet, the listener starts the scan
     * when it does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                if (isBluetoothEnabled == true) {
                    scanLEDevices()
                }
            }
        }
    }

}
