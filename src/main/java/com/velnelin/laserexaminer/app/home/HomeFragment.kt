/*
 * Runs the home screen: it shows the saved company, sends tile and button clicks to HomeActivity,
 * and lists known devices in a spinner whose chosen SSID is stored and checked for consent. Every
 * click first passes the one-second debounce in canProceedAfterClick. A wear procedure starts only
 * when the shared Communication is IDLE or NO_MEDIUM_ACTIVE. Otherwise the fragment stops
 * reconnecting or disconnects, records the request in selectedProcedureType and shows a progress
 * dialog. It then waits for either a status-change event (listened to between onResume and onStop)
 * or a Timer poll, and whichever sees an idle link first clears selectedProcedureType and
 * navigates, so the other does nothing.
 */
package com.velnelin.laserexaminer.app.home

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.html.HtmlViewerActivity
import com.velnelin.laserexaminer.dagger.isMockMode
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.views.ProgressDialog

import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Semaphore

/*
* Home page where the user can initiate a procedure type and access functionalities.
* */
class HomeFragment : Fragment(), AdapterView.OnItemSelectedListener, GdprDelegate {

  companion object {
    /**
     * Inside the companion, this is the companion object, so the tag is the companion's qualified
     * name (ending in Companion), typed as a nullable String.
     */
    internal var TAG = this::class.qualifiedName
  }

  private lateinit var communication: Communication
  private lateinit var viewModel: HomeViewModel

  private lateinit var companyNameTextView: TextView
  private lateinit var companyPlaceTextView: TextView
  private lateinit var configureCompanyTextView: TextView
  private lateinit var editCompanyButton: ImageButton
  private lateinit var fastCheckView: View
  private lateinit var discBrakeView: View
  private lateinit var tireTreadView: View
  private lateinit var reportsView: View
  private lateinit var settingsButton: Button
  private lateinit var spinner: Spinner
  private lateinit var spinnerAdapter: ArrayAdapter<String>

  /**
   * Dialog shown while waiting for the link to go idle; the timer's UI runnables and the next
   * goToWearProcedure call dismiss it.
   */
  private var progressDialog: ProgressDialog? = null

  /**
   * Uptime in milliseconds of the last accepted click; rejected clicks do not move it, so the
   * one-second window counts from the last click that went through.
   */
  private var lastClickTime: Long = 0

  // Store the devices list when update the list from spinner, useful when comparing positions
  private var devicesSSID = listOf<String>()

  /**
   * Procedure waiting for the link to become idle, or null when none is pending; it is cleared
   * right before navigating so the timer path and the listener path cannot both open the
   * procedure.
   */
  internal var selectedProcedureType: WearProcedureType? = null
  /**
   * Replaced on every wait because a cancelled Timer cannot schedule new tasks.
   */
  private var waitConnectionIdleTimer = Timer()
  /**
   * One permit guarding the read-compare-write of lastClickTime; tryAcquire never blocks, so a
   * click that finds the permit taken is refused.
   */
  private var clickSemaphore = Semaphore(1)

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val view = inflater.inflate(R.layout.fragment_home, container, false)

    clickSemaphore = Semaphore(1)

    // Throws ClassCastException unless hosted by HomeActivity, which owns the shared Communication
    // and view model.
    val homeActivity = activity as HomeActivity
    communication = homeActivity.communication
    viewModel = homeActivity.viewModel
    // Registers for onGdprUrl callbacks; onDestroy unregisters.
    viewModel.setGdprDelegate(this)

    companyNameTextView = view.findViewById(R.id.company_title_tv)
    companyPlaceTextView = view.findViewById(R.id.company_subtitle_tv)
    configureCompanyTextView = view.findViewById(R.id.configure_company_tv)
    configureCompanyTextView.visibility = View.INVISIBLE

    viewModel.company.observe(viewLifecycleOwner, object : Observer<Company?> {
      override fun onChanged(company: Company?) {
        val name = company?.name
        val place = company?.city

        // True when the name is null (null != false) or empty, e.g. a company with name "" shows
        // the configure prompt instead of the title.
        if (name?.isNullOrEmpty() != false) {
          configureCompanyTextView.visibility = View.VISIBLE
          companyNameTextView.visibility = View.INVISIBLE
          companyPlaceTextView.visibility = View.INVISIBLE
        }
        else {
          configureCompanyTextView.visibility = View.INVISIBLE
          companyNameTextView.visibility = View.VISIBLE
          companyNameTextView.text = name
          if (place.isNullOrEmpty()) {
            companyPlaceTextView.visibility = View.INVISIBLE
          }
          else {
            companyPlaceTextView.visibility = View.VISIBLE
            companyPlaceTextView.text = place
          }
        }
      }
    })

    editCompanyButton = view.findViewById(R.id.edit_company_button)
    editCompanyButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        // Shared debounce: a second tap 400 ms after an accepted one is dropped and only logged.
        if (canProceedAfterClick()) {
          viewModel.cancelGdpr()
          (activity as? HomeActivity)?.goToCompany()
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })

    fastCheckView = view.findViewById(R.id.fast_check_home)
    settingsButton = view.findViewById(R.id.settings_button)
    settingsButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (canProceedAfterClick()) {
          Log.v(TAG, "settings onClickListener")
          (activity as? HomeActivity)?.goToSettings()
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })
    discBrakeView = view.findViewById(R.id.disc_brake_home)
    tireTreadView = view.findViewById(R.id.tire_tread_home)
    reportsView = view.findViewById(R.id.reports_home)

    fastCheckView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (canProceedAfterClick()) {
          Log.v(TAG, "fastCheckView onClickListener")
          viewModel.cancelGdpr()
          goToWearProcedure(WearProcedureType.FAST_CHECK)
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })

    discBrakeView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (canProceedAfterClick()) {
          Log.v(TAG, "discBrakeView onClickListener")
          viewModel.cancelGdpr()
          goToWearProcedure(WearProcedureType.DISC_BRAKE)
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })

    tireTreadView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (canProceedAfterClick()) {
          Log.v(TAG, "tireTreadView onClickListener")
          viewModel.cancelGdpr()
          goToWearProcedure(WearProcedureType.TYRE_TREAD)
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })

    reportsView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(p0: View) {
        if (canProceedAfterClick()) {
          Log.v(TAG, "reportsView onClickListener")
          viewModel.cancelGdpr()
          val activity = activity as? HomeActivity
          activity?.goToReports()
        }
        else {
          Log.v(TAG, "Less than 1 second before last click")
        }
      }
    })
    spinner = view.findViewById(R.id.devices_spinner)
    val mockTextView = view.findViewById<TextView>(R.id.mock_tv)
    spinner.visibility = View.INVISIBLE
    context?.let {
      // The adapter starts empty and is filled by the devices observer below.
      spinnerAdapter = ArrayAdapter(it, R.layout.spinner_item_row)
      spinner.adapter = spinnerAdapter
      spinner.onItemSelectedListener = this
    }
    viewModel.devices.observe(viewLifecycleOwner, object : Observer<List<LEDevice>> {
      override fun onChanged(deviceList: List<LEDevice>) {
        // Context is required when working with SharedPreferences, check on it to be sure that inside
        // the view hierarchy still exists the fragment
        context?.let { context ->
          Log.d(TAG, "Update device list")
          spinner.visibility = if (deviceList.isNotEmpty()) View.VISIBLE else View.INVISIBLE
          // sortedBy on a Boolean puts false first and is stable, so the stored device moves to
          // the front: ["A","B","C"] with stored "B" gives keys [true,false,true] and the list
          // ["B","A","C"].
          devicesSSID =
            deviceList.map { led -> led.ssid }.sortedBy {
              DeviceNameSharedPreferences.getDeviceName(context) != it
            }
          spinnerAdapter.clear()
          spinnerAdapter.addAll(devicesSSID)
        }
      }
    })
    // The mock label appears only in mock mode and takes no space otherwise.
    mockTextView.visibility = if (isMockMode(requireContext())) View.VISIBLE else View.GONE
    context?.let {
      // At view creation, consent is checked for the device saved earlier, if any.
      val deviceName = DeviceNameSharedPreferences.getDeviceName(it)
      if (deviceName != null) {
        viewModel.checkGdpr(deviceName)
      }
    }

    try {
      activity?.let { activity ->

        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val appVersionTextView: TextView = view.findViewById(R.id.app_version_tv)

        // Shows the installed app's versionName read from the package manager.
        appVersionTextView.text = packageInfo.versionName
      }
    } catch (ex: PackageManager.NameNotFoundException) {
      Log.e(TAG, "Set app version", ex)
    }

    // A dialog left under the same tag by an earlier instance would otherwise stay on screen with
    // nothing to dismiss it.
    val progressDialog =
      activity?.supportFragmentManager?.findFragmentByTag(ProgressDialog.TAG!!) as? ProgressDialog
    if (progressDialog != null) {
      Log.d(TAG, "Found previous progress dialog still alive!")
    }
    progressDialog?.dismiss()

    return view
  }

  override fun onStop() {
    Log.d(TAG, "onStop")
    // Status events are handled only between onResume and onStop; goToWearProcedure also removes
    // the listener before navigating.
    communication.removePropertyChangeListener(communicationPropertyChangeListener)
    super.onStop()
  }

  override fun onDestroy() {
    Log.d(TAG, "onDestroy")
    // Stops any pending poll so it cannot navigate after the fragment is gone.
    waitConnectionIdleTimer.cancel()
    viewModel.removeGdprDelegate()
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    Log.d(TAG, "onResume")
    communication.addPropertyChangeListener(communicationPropertyChangeListener)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Cancels any pending poll once state is being saved.
    waitConnectionIdleTimer.cancel()
    super.onSaveInstanceState(outState)
  }

  private fun canProceedAfterClick(): Boolean {

    // Example: lastClickTime 5000 and now 5600 gives 600 < 1000, so the click is rejected; at 6200
    // it passes and lastClickTime becomes 6200.
    if (clickSemaphore.tryAcquire()) {
      if ((SystemClock.uptimeMillis() - lastClickTime) < 1000)
      {
        clickSemaphore.release()
        return false
      }
      lastClickTime = SystemClock.uptimeMillis()
      clickSemaphore.release()
      return true
    }

    return false
  }

  private fun enableButtons(areEnabled: Boolean) {
    // Sets isClickable on every interactive control together.
    editCompanyButton.isClickable = areEnabled
    fastCheckView.isClickable = areEnabled
    discBrakeView.isClickable = areEnabled
    tireTreadView.isClickable = areEnabled
    reportsView.isClickable = areEnabled
    settingsButton.isClickable = areEnabled
    spinner.isClickable = areEnabled
  }

  override fun onItemSelected(
    parent: AdapterView<*>?,
    view: View?,
    position: Int,
    id: Long,
  ) {
    Log.d(TAG, "onItemSelected: position n.$position")
    val context = context
    // After each re-sort the current device is at index 0, so choosing position 0 changes nothing
    // and is ignored.
    if (position > 0) {
      // The adapter was filled from devicesSSID in the same order, so the spinner position indexes
      // it directly.
      val name = devicesSSID[position]
      context?.let {
        viewModel.checkGdpr(name)
        // Saved before the re-sort below so that the sort moves this name to the front.
        DeviceNameSharedPreferences.setDeviceName(context, name)
        viewModel.devices.value?.let { deviceList ->

          devicesSSID =
            deviceList.map { led -> led.ssid }.sortedBy {
              DeviceNameSharedPreferences.getDeviceName(context) != it
            }
          spinnerAdapter.clear()
          spinnerAdapter.addAll(devicesSSID)
          // Reassigning the adapter redraws the spinner at index 0, now the chosen device; the
          // position guard above ignores a selection callback at index 0.
          spinner.adapter = spinnerAdapter
        }
      }
    }
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
  }

  private fun goToWearProcedure(procedureType: WearProcedureType) {
    // Closes a dialog from an earlier wait before deciding again.
    progressDialog?.dismiss()
    if (shouldGoToProcedure()) {
      // Clearing the pending request and detaching the listener keeps later status changes from
      // navigating a second time.
      selectedProcedureType = null
      communication.removePropertyChangeListener(communicationPropertyChangeListener)
      (activity as? HomeActivity)?.goToWearProcedure(procedureType)
    }
    else {
      // Pushes the link toward IDLE; any other status is left alone and simply waited on.
      if (communication.status == CommunicationStatus.RECONNECTING) {
        communication.stopReconnect()
      }
      else if (communication.status == CommunicationStatus.CONNECTED) {
        communication.disconnect()
      }
      Log.d(TAG, "Communication status: ${communication.status}")
      Log.d(TAG, "Wait for the previous wear procedure session ending")
      selectedProcedureType = procedureType
      activity?.let { activity ->
        val progressDialog = ProgressDialog.newInstance(
          null,
          getString(R.string.wait_previous_procedure_end),
        )
        progressDialog.dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.show(activity.supportFragmentManager, ProgressDialog.TAG!!)
        this.progressDialog = progressDialog
      }
      // Any earlier wait is dropped, so only the latest requested procedure is pending.
      waitConnectionIdleTimer.cancel()
      waitConnectionIdleTimer = Timer()

      // The first run comes after 2 s and then every 2 s; on the fifth run i reaches 0 (about 10
      // s) and the wait ends.
      var i = 5 // 5 times every 2 seconds for a total of 10 seconds
      waitConnectionIdleTimer.schedule(
        object : TimerTask() {
          override fun run() {
            // Only IDLE counts here, while the listener path also accepts NO_MEDIUM_ACTIVE through
            // shouldGoToProcedure.
            if (communication.status == CommunicationStatus.IDLE) {
              waitConnectionIdleTimer.cancel()
              activity?.runOnUiThread(object : Runnable {
                override fun run() {
                  // Outside the let above, progressDialog here is the field.
                  progressDialog?.dismiss()
                  // Null means the listener path already navigated, so this runnable stops.
                  if (selectedProcedureType == null) return
                  selectedProcedureType = null
                  communication.removePropertyChangeListener(communicationPropertyChangeListener)
                  (activity as? HomeActivity)?.goToWearProcedure(procedureType)
                }
              })
            }
            i--
            if (i <= 0) {
              activity?.runOnUiThread(object : Runnable {
                override fun run() {
                  progressDialog?.dismiss()
                  Log.e(TAG, "Could not disconnect from the device before starting new procedure")
                }
              })
              waitConnectionIdleTimer.cancel()
            }
          }
        },
        2000,
        2000,
      )
    }
  }

  private fun shouldGoToProcedure(): Boolean {
    // A procedure may start only when the link is IDLE or no medium is active.
    return (communication.status == CommunicationStatus.IDLE || communication.status == CommunicationStatus.NO_MEDIUM_ACTIVE)
  }

  override fun onGdprUrl(konfortName: String, url: String) {
    // Opens HtmlViewerActivity with the received url plus a fixed confirmation page address, only
    // while both activity and context exist.
    activity?.let { activ ->
      context?.let { ctx ->
        activ.startActivity(HtmlViewerActivity.getIntent(ctx, url,
          "https://consent.example/GDPR/Confirmation.aspx"))
      }
    }
  }

  /**
   * Reacts only to the status property; a pending request is retried through goToWearProcedure,
   * which now navigates because the status qualifies.
   */
  internal val communicationPropertyChangeListener = object : PropertyChangeListener {
    override fun propertyChange(evt: PropertyChangeEvent) {
      if ("com.velnelin.carelib.communication.Communication#PROPERTY_STATUS" == evt.propertyName) {
        Log.d(TAG, "Communication status: ${communication.status}")
        // Read once into a local so the null check and the call see the same value.
        val procedureType = selectedProcedureType
        if (shouldGoToProcedure() && procedureType != null) {
          waitConnectionIdleTimer.cancel()
          goToWearProcedure(procedureType)
        }
      }
    }
  }
}
