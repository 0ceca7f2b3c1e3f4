/*
 * Runs a wear procedure screen that swaps four fragments in one frame and connects the view model
 * to Android's Bluetooth, permission and firmware flows. onCreate reads the procedure type from
 * the launching intent, builds the view model through its factory with the injected services, and
 * shows the procedure fragment. Back presses and orientation changes pick the next fragment from
 * the view model's completion status and the screen orientation. The fromGraphToWearProcedure flag
 * links onBackPressed to an orientation listener that later unlocks rotation. Results return
 * through onActivityResult and onRequestPermissionsResult, keyed by the companion's request codes.
 */
package com.velnelin.laserexaminer.app.wearProcedure

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.OrientationEventListener
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.wearProcedure.firmware.WearProcedureFirmwareActivity
import com.velnelin.laserexaminer.app.wearProcedure.notes.AddNotesFragment
import com.velnelin.laserexaminer.app.wearProcedure.procedure.WearGraphFragment
import com.velnelin.laserexaminer.app.wearProcedure.procedure.WearProcedureFragment
import com.velnelin.laserexaminer.app.wearProcedure.report.CreateReportFragment
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModel
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModelDelegate
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.WearProcedureViewModelFactory
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.utils.BluetoothScanPermission
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import com.velnelin.laserexaminer.views.ProgressDialog
import com.velnelin.laserexaminerlib.web.HttpTexaService
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

/**
 * Implements WearProcedureViewModelDelegate so the view model can ask it to turn Bluetooth on,
 * obtain scan permission, open the firmware screen or close once exiting has finished.
 */
class WearProcedureActivity : AppCompatActivity(), WearProcedureViewModelDelegate {
    /**
     * Assigned in onCreate only after a procedure type has been found in the intent.
     */
    lateinit var viewModel: WearProcedureViewModel

    /**
     * Filled by AppInjector in onCreate, which happens before the view model factory reads these
     * services.
     */
    @Inject
    lateinit var communication: Communication

    @Inject
    lateinit var industry4Manager: Industry4Manager

    @Inject
    lateinit var laserExaminerRx: LaserExaminerRx

    @Inject
    lateinit var httpTexaService: HttpTexaService

    @Inject
    lateinit var networkConnectionStateMonitor: NetworkConnectionStateMonitor

    /**
     * Shown by exitWearProcedure while the view model winds down, and dismissed in finish.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the most recent prompt, either the stop-procedure question or the scan permission
     * explanation.
     */
    private var alertDialog: CustomDialog? = null
    /**
     * Built in onCreate, so onDestroy checks isInitialized because onCreate can return before
     * creating it.
     */
    private lateinit var orientationEventListener: OrientationEventListener

    /**
     * Set to true only when back leaves the graph fragment, so the orientation listener can unlock
     * rotation once the device is upright. Moving to notes, the report or firmware, or pressing
     * back again, clears it first.
     */
    var fromGraphToWearProcedure = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wear_procedure)

        AppInjector.appComponent().inject(this)

        // A missing or wrongly typed extra makes the as? cast give null, so the activity closes
        // instead of building a view model without a procedure.
        val wearProcedureType = intent.extras?.get(PROCEDURE_ARGUMENT) as? WearProcedureType
        if (wearProcedureType == null) {
            Log.e(TAG, "Wear procedure not set!")
            finish()
            return
        }

        // The factory gets the stored device name, this activity as the delegate and the injected
        // services.
        val wearProcedureViewModelFactory = WearProcedureViewModelFactory(application as LEApplication, DeviceNameSharedPreferences.getDeviceName(application)!!, this, wearProcedureType, industry4Manager, laserExaminerRx, communication, httpTexaService)

        // ViewModelProvider returns an instance already stored for this activity if there is one,
        // so the factory runs only when none exists.
        viewModel = ViewModelProvider(this, wearProcedureViewModelFactory).get(WearProcedureViewModel::class.java)

        val wearProcedureFragment = WearProcedureFragment()
        // The procedure fragment is the first content and goes on the back stack under its tag.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.fragment_frame, wearProcedureFragment, WearProcedureFragment.TAG)
                .addToBackStack(WearProcedureFragment.TAG)
                .commit()

        // Once the device is held upright again after leaving the graph, the orientation is unlocked
        orientationEventListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientationInt: Int) {
                // The listener reports 0 to 359 degrees, so these ranges accept up to 5 degrees
                // either side of upright: 3 or 357 unlock, 10 does not. The flag is cleared at
                // once, so each return from the graph unlocks at most once.
                if (fromGraphToWearProcedure && (orientationInt in 0..5 || orientationInt in 355..365)) {
                    Log.d(TAG, "Unlock orientation")
                    fromGraphToWearProcedure = false
                    // Rotation is freed only for a completed procedure, the state in which
                    // onConfigurationChanged shows the graph in landscape; otherwise the requested
                    // orientation stays as it is.
                    if (viewModel.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) {
                        // The reset runs once after 500 ms on the Timer's thread, and the timer
                        // cancels itself after that run.
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                this@WearProcedureActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                timer.cancel()
                            }
                        }, 500)
                    }
                }
            }
        }
        // Where orientation cannot be sensed the listener stays off, so the unlock never happens.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    /**
     * The toolbar home arrow goes through the same fragment routing as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Dismisses any wait dialog before closing and replaces the default exit animation with a
     * slide to the right.
     */
    override fun finish() {
        Log.d(TAG, "Activity finish")
        progressDialog?.dismiss()
        super.finish()
        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right)
    }

    /**
     * Notes are shown in portrait, with animations set for both the forward and the pop direction.
     */
    fun goToNotes() {
        fromGraphToWearProcedure = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val addNotesFragment = AddNotesFragment()
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_frame, addNotesFragment, AddNotesFragment.TAG)
                .addToBackStack(AddNotesFragment.TAG)
                .commit()
    }

    /**
     * Works like goToNotes, for the report fragment.
     */
    fun goToCreateReport() {
        fromGraphToWearProcedure = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val createReportFragment = CreateReportFragment()
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.fragment_frame, createReportFragment, CreateReportFragment.TAG)
                .addToBackStack(CreateReportFragment.TAG)
                .commit()
    }

    /**
     * Back never pops the stack. Each branch replaces the visible fragment, checking tags in the
     * order report, graph, notes, procedure. For example, from the report a completed procedure in
     * landscape goes to the graph, and any other case goes to the procedure fragment. From the
     * procedure fragment it only asks whether to stop.
     */
    override fun onBackPressed() {
        fromGraphToWearProcedure = false

        // The report is checked first, so its rules win if several tagged fragments are attached.
        if (supportFragmentManager.fragments.any { it.tag == CreateReportFragment.TAG }) {
            val map = resources.configuration.orientation

            if (viewModel.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED && map == Configuration.ORIENTATION_LANDSCAPE) {
                val wearGraphFragment = WearGraphFragment()
                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_frame, wearGraphFragment, WearGraphFragment.TAG)
                        .addToBackStack(WearGraphFragment.TAG)
                        .commit()
            } else {
                val wearProcedureFragment = WearProcedureFragment()
                supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.fragment_frame, wearProcedureFragment, WearProcedureFragment.TAG)
                        .addToBackStack(WearProcedureFragment.TAG)
                        .commit()
            }
        } else if (supportFragmentManager.fragments.any { it.tag == WearGraphFragment.TAG }) {
            // Marks the return from the graph so the orientation listener can unlock rotation
            // later.
            fromGraphToWearProcedure = true
            val wearProcedureFragment = WearProcedureFragment()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, wearProcedureFragment, WearProcedureFragment.TAG)
                    .addToBackStack(WearProcedureFragment.TAG)
                    .commit()
        } else if (supportFragmentManager.fragments.any { it.tag == AddNotesFragment.TAG }) {
            fromGraphToWearProcedure = false
            val wearProcedureFragment = WearProcedureFragment()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, wearProcedureFragment, WearProcedureFragment.TAG)
                    .addToBackStack(WearProcedureFragment.TAG)
                    .commit()
        } else if (supportFragmentManager.fragments.any { it.tag == WearProcedureFragment.TAG }) {
            // The cancel button carries the finish choice and starts exiting; the ok button only
            // dismisses, and the procedure continues.
            alertDialog = CustomDialog.Builder()
                    .setMessage(getString(R.string.stop_procedure_question))
                    .setCancelButton(getString(R.string.yes_finish), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            exitWearProcedure()
                        }
                    })
                    .setOkButton(getString(R.string.no_continue), null)
                    .build()

            alertDialog?.show(supportFragmentManager, TAG)
        }
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
    }

    override fun onStop() {
        Log.d(TAG, "onStop")
        super.onStop()
    }

    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        // Uses the same condition that enabled the listener in onCreate.
        if (::orientationEventListener.isInitialized && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable()
        }

        super.onDestroy()
    }

    /**
     * After completion, turning to landscape over the procedure fragment shows the graph, and
     * turning back to portrait over the graph shows the procedure again. Other fragments, and
     * procedures not completed, keep their screen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "onConfigurationChanged: PORTRAIT")
        } else {
            Log.d(TAG, "onConfigurationChanged: LANDSCAPE")
        }

        if (viewModel.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED
                && supportFragmentManager.fragments.any { it.tag == WearProcedureFragment.TAG }
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val wearGraphFragment = WearGraphFragment()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, wearGraphFragment, WearGraphFragment.TAG)
                    .addToBackStack(WearGraphFragment.TAG)
                    .commit()
        } else if (viewModel.wearProcedureStatus == WearProcedureStatusEnum.COMPLETED
                && supportFragmentManager.fragments.any { it.tag == WearGraphFragment.TAG }
                && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val wearProcedureFragment = WearProcedureFragment()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_frame, wearProcedureFragment, WearProcedureFragment.TAG)
                    .addToBackStack(WearProcedureFragment.TAG)
                    .commit()
        }
    }

    /**
     * Asks the system to enable Bluetooth; the answer comes back to onActivityResult under
     * REQUEST_ENABLE_BT.
     */
    override fun onRequestBluetoothOn() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(intent, REQUEST_ENABLE_BT)
    }

    /**
     * If permission is already held, the view model is told at once; otherwise an explanation
     * dialog comes before the system prompt.
     */
    override fun onRequestScanOn() {
        if (BluetoothScanPermission.permissionGranted(this)) {
            viewModel.onScanPermissionAcquired(true)
        } else {
            alertDialog = CustomDialog.Builder()
                    .setTitle(getString(R.string.bluetooth_scan_permission_title))
                    .setMessage(getString(R.string.bluetooth_scan_permission_message))
                    .setOkButton(getString(R.string.allow), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            ActivityCompat.requestPermissions(
                                    this@WearProcedureActivity,
                                    arrayOf(BluetoothScanPermission.permissionNeeded),
                                    REQUEST_ENABLE_SCAN)
                        }
                    })
                    .setCancelButton(getString(R.string.deny), object : CustomDialogDelegate {
                        override fun onClickedButton() {
                            // The view model's return value decides whether the procedure can go
                            // on without scan permission; false closes the activity.
                            if (!viewModel.onScanPermissionAcquired(false)) {
                                finish()
                            }
                        }
                    })
                    .build()
            alertDialog?.show(supportFragmentManager, TAG)
        }
    }

    /**
     * A refused Bluetooth request closes the activity if the view model returns false; an accepted
     * one needs no action here. A firmware result of OK starts the procedure, and any other result
     * exits through the wait dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT && resultCode != Activity.RESULT_OK) {
            if (!viewModel.onBluetoothPermissionError()) {
                finish()
            }
        } else if (requestCode == REQUEST_ENABLE_SCAN) {
            if (!viewModel.onScanPermissionAcquired(resultCode == Activity.RESULT_OK)) {
                finish()
            }
        } else if (requestCode == FIRMWARE_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.startProcedure()
            } else {
                exitWearProcedure()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ENABLE_SCAN) {
            // Permission counts as granted only when a first result exists and equals
            // PERMISSION_GRANTED, so an empty array counts as denied.
            if (!viewModel.onScanPermissionAcquired(grantResults.firstOrNull() != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)) {
                finish()
            }
        }
    }

    /**
     * Forces portrait and clears the return-from-graph flag before opening the firmware screen for
     * the view model's device; its result returns under FIRMWARE_CODE.
     */
    override fun onFirmwareAvailable() {
        fromGraphToWearProcedure = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val intent = WearProcedureFirmwareActivity.createIntent(this, viewModel.deviceName)
        startActivityForResult(intent, FIRMWARE_CODE)
    }

    /**
     * Called by the view model when exit work is done; finish also dismisses the wait dialog.
     */
    override fun onExitWearProcedureCompleted() {
        finish()
    }

    /**
     * Shows the wait dialog, then asks the view model to wind down; the activity closes later
     * through onExitWearProcedureCompleted.
     */
    fun exitWearProcedure() {
        progressDialog = ProgressDialog.newInstance(
                null, getString(R.string.wait_procedure_end))
        progressDialog?.dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog?.show(this.supportFragmentManager, ProgressDialog.TAG!!)
        viewModel.exitWearProcedure()
    }

    /**
     * The three request codes only need to differ so the result callbacks can tell the Bluetooth,
     * scan and firmware flows apart.
     */
    companion object {
        private const val REQUEST_ENABLE_BT = 1
        private const val REQUEST_ENABLE_SCAN = 10
        private const val FIRMWARE_CODE = 23

        var TAG: String? = WearProcedureActivity::class.qualifiedName
        /**
         * Intent extra key under which the launcher passes the WearProcedureType that onCreate
         * reads.
         */
        const val PROCEDURE_ARGUMENT = "PROCEDURE_ARGUMENT"
    }
}
