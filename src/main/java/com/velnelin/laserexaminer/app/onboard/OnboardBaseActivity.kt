/*
 * Runs a step-by-step device onboarding flow in which each screen is a fragment swapped into one
 * container, with screens for barcode, discovery, connection, settings, order, firmware update and
 * completion. The internal goTo methods store the chosen device data in the shared view model and
 * push the next fragment through goToNextFragment, which also appends that fragment's tag to a tag
 * list. The list is saved and restored with the instance state and mirrors the screens visited.
 * onBackPressed reads it to decide whether to step back, jump to the barcode screen, ask to stop a
 * firmware update, or leave. Subclasses supply the layout, the container ID and the action taken
 * when onboarding ends.
 */
package com.velnelin.laserexaminer.app.onboard

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment
import com.velnelin.laserexaminer.app.firmware.FirmwareFragmentDelegate
import com.velnelin.laserexaminer.app.onboard.barcode.OnboardBarcodeFragment
import com.velnelin.laserexaminer.app.onboard.completed.OnboardCompletedFragment
import com.velnelin.laserexaminer.app.onboard.connection.OnboardConnectionFragment
import com.velnelin.laserexaminer.app.onboard.connection.OnboardDiscoverFragment
import com.velnelin.laserexaminer.app.onboard.settings.OnboardOrderFragment
import com.velnelin.laserexaminer.app.onboard.settings.OnboardSettingsFragment
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.utils.LocationModuleManager
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.web.HttpTexaService
import javax.inject.Inject

abstract class OnboardBaseActivity : AppCompatActivity() ,FirmwareFragmentDelegate {


    /**
     * Created in onCreate and kept across configuration changes by ViewModelProvider; it carries
     * the device name, device info and settings that the steps share.
     */
    internal lateinit var viewModel: OnboardViewModel
        private set
    /**
     * Tags of the pushed screens, oldest first; onBackPressed trims it, and it is saved under
     * TAGS_KEY so back navigation still works after recreation.
     */
    private var tags: MutableList<String> = mutableListOf()
    /**
     * Only the stop-update confirmation is kept here, so that a firmware result can dismiss it if
     * it is still open.
     */
    private var dialog: CustomDialog? = null

    @Inject
    lateinit var communication: Communication
    @Inject
    lateinit var httpTexaService: HttpTexaService
    @Inject
    lateinit var firmwareManager: FirmwareManager
    @Inject
    lateinit var mirroringManager: MirroringManager
    @Inject
    lateinit var locationManager: LocationModuleManager
    @Inject
    lateinit var laserExaminerRx: LaserExaminerRx

    /**
     * The layout inflated in onCreate and the view ID that every pushed fragment replaces.
     */
    abstract val contentViewLayoutResource: Int
    abstract val containerViewID: Int

    abstract fun onOnboardFinished();

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentViewLayoutResource)

        // Injection must come before the view model factory below, which takes the injected
        // managers; reading a lateinit field earlier would throw.
        AppInjector.appComponent().inject(this)

        viewModel = ViewModelProvider(
            this,
            OnboardViewModelFactory(application, mirroringManager, firmwareManager)
        )[OnboardViewModel::class.java]

        // Every new activity starts at the barcode screen. It appears without a slide animation
        // because nothing precedes it. A recreated one keeps its restored screens.
        if (savedInstanceState == null) {
            goToBarcode()
        } else {
            // On recreation the fragment manager restores the fragments itself, so only the tag
            // list and the firmware fragment's delegate are set again, letting a restored firmware
            // screen report to this new instance.
            tags = savedInstanceState.getStringArrayList(TAGS_KEY) ?: mutableListOf()
            (supportFragmentManager.findFragmentByTag(FirmwareFragment.TAG) as? FirmwareFragment)?.setDelegate(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(TAGS_KEY, ArrayList(tags))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar Up button follows the same custom back logic.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    private fun goToBarcode() {
        goToNextFragment(OnboardBarcodeFragment(), OnboardBarcodeFragment.TAG, animated = false)
    }

    internal fun goToDiscover(deviceName: String) {
        viewModel.deviceName = deviceName
        goToNextFragment(OnboardDiscoverFragment(), OnboardDiscoverFragment.TAG)
    }

    internal fun goToConnection(deviceInfo: DeviceInfo) {
        viewModel.deviceInfo = deviceInfo
        goToNextFragment(OnboardConnectionFragment(), OnboardConnectionFragment.TAG)
    }

    internal fun goToSettings() {
        // Without a device name the call does nothing and the current screen stays.
        viewModel.deviceName?.let {
            goToNextFragment(OnboardSettingsFragment(), OnboardSettingsFragment.TAG)
        }
    }

    internal fun goToOrder() {
        goToNextFragment(OnboardOrderFragment(), OnboardOrderFragment.TAG)
    }

    internal fun onSettingCompleted() {
        // Settings are saved before the next screen is chosen.
        viewModel.saveDeviceSettings()

        val deviceName = viewModel.deviceName
        // The firmware step appears only when the view model reports an update and a device name
        // is known; otherwise the flow goes straight to completion.
        if (viewModel.firmwareAvailable && deviceName != null) {
            FirmwareFragment.getInstance(deviceName).apply {
                // Set on the new instance so that its finished and skipped callbacks reach this
                // activity.
                setDelegate(this@OnboardBaseActivity)
            }.also {
                goToNextFragment(it, FirmwareFragment.TAG)
            }
        } else {
            goToCompleted()
        }
    }

    private fun goToCompleted() {
        goToNextFragment(OnboardCompletedFragment(), OnboardCompletedFragment.TAG)
    }

    private fun goToNextFragment(
        fragment: Fragment,
        tag: String?,
        animated: Boolean = true
    ) {
        val transaction = supportFragmentManager.beginTransaction()

        // The four animations are enter, exit, pop enter and pop exit; the first screen is shown
        // without them.
        if (animated) {
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
        }
        transaction.replace(containerViewID, fragment, tag)
            .addToBackStack(tag)
            .commit()
        // A null tag still adds a back-stack entry but leaves the tag list unchanged, so
        // onBackPressed would not see that screen.
        tag?.let { tags.add(it) }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (tags.size > 1) {
            // By default the target is the previous screen: for example, tags [barcode, discover]
            // give index 0.
            var tagIndex = tags.size - 2
            // From the completed screen, back ends onboarding instead of returning, after closing
            // any open connection.
            if (tags.last() == OnboardCompletedFragment.TAG) {
                if (communication.isConnected)
                    communication.disconnect()
                onOnboardFinished()
                return
            }
            else if (tags.last() == FirmwareFragment.TAG) {
                // During a firmware update, back only asks for confirmation.
                onStopFirmwareProcedure()
                return
            }
            else if (tags.last() == OnboardSettingsFragment.TAG ||
                tags.last() == OnboardConnectionFragment.TAG
            ) {
                // Go back to the barcode fragment.
                tagIndex = tags.indexOf(OnboardBarcodeFragment.TAG)
            }

            // Check if tags contain the destination fragment tag.
            if (tagIndex != -1) {
                // Search fragment by tag. If found then
                // pop to the destination fragment.
                val newFragment = supportFragmentManager.findFragmentByTag(tags[tagIndex])
                // If the manager no longer holds that fragment, nothing changes.
                newFragment?.let {
                    // Everything after the target is dropped: with [barcode, discover, connection,
                    // settings] and target index 0, dropLast(4 - 1 - 0 = 3) leaves [barcode].
                    tags = tags.dropLast(tags.size - 1 - tagIndex).toMutableList()
                    // The target is shown again with a reverse slide and a new back-stack entry,
                    // instead of by popping the back stack.
                    supportFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            R.anim.slide_in_left,
                            R.anim.slide_out_right,
                        )
                        .replace(R.id.fragment_frame, it)
                        .addToBackStack(tags.last())
                        .commit()
                }
            }
        } else {
            // Close
            if (communication.isConnected)
                communication.disconnect()
            else if (communication.status == CommunicationStatus.SCANNING)
                communication.stopScan()
            // finish closes only this activity, so the subclass's end-of-onboarding action does
            // not run here.
            finish()
        }
    }

    // FirmwareFragmentDelegate

    override fun onFirmwareProcedureFinished(success: Boolean) {
        // Closes the stop confirmation if it is still showing; with no dialog stored, the call is
        // skipped.
        dialog?.dismiss()
        if (success) {
            goToCompleted()
        } else {
            onFirmwareProcedureError()
        }
    }

    override fun onFirmwareProcedureSkipped() {
        goToCompleted()
    }

    // CustomDialog

    private fun onFirmwareProcedureError() {
        // A failed update ends onboarding from the dialog's OK button and skips the completed
        // screen.
        CustomDialog.Builder()
            .setPositiveStatus(false)
            .setTitle(getString(R.string.firmware_update_failed))
            .setOkButton(getString(R.string.ok_dialog),
                object : CustomDialogDelegate{
                    override fun onClickedButton() {
                        onOnboardFinished()
                    }
                })
            .build()
            .show(supportFragmentManager, TAG)
    }

    private fun onStopFirmwareProcedure() {
        // Confirming tells the firmware fragment to stop, then moves on to completion as if the
        // update had been skipped; the continue button has no delegate.
        dialog = CustomDialog.Builder()
            .setMessage(getString(R.string.stop_procedure_question))
            .setCancelButton(getString(R.string.yes_finish), object: CustomDialogDelegate {
                override fun onClickedButton() {
                    val fragment = supportFragmentManager.fragments.firstOrNull{ fragment -> fragment.tag == FirmwareFragment.TAG }
                    (fragment as? FirmwareFragment)?.onProcedureStopped()
                    onFirmwareProcedureSkipped()
                }
            })
            .setOkButton(getString(R.string.no_continue), null)
            .build()
        dialog?.show(supportFragmentManager, TAG)
    }

    companion object {
        /**
         * The tag under which both firmware dialogs are shown.
         */
        private val TAG: String = OnboardBaseActivity::class.java.simpleName
        /**
         * The bundle key for the saved tag list.
         */
        private const val TAGS_KEY = "tags"
    }
}
