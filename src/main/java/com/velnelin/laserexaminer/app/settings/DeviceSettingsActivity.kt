package com.velnelin.laserexaminer.app.settings

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.settings.detail.DeviceOrderFragment
import com.velnelin.laserexaminer.app.settings.detail.DeviceSettingsFragment
import com.velnelin.laserexaminer.app.settings.list.DeviceListFragment
import com.velnelin.laserexaminer.dagger.AppInjector

/**
 * Hosts the device list, order and settings fragments in fragment_frame, and shares one
 * DeviceSettingsViewModel.
 */
class DeviceSettingsActivity : AppCompatActivity() {

    companion object {
        var TAG = DeviceSettingsActivity::class.qualifiedName
    }

    lateinit var viewModel: DeviceSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_settings)

        // Inject dependencies
        AppInjector.appComponent().inject(this)

        // Add viewModel
        viewModel = ViewModelProvider(this).get(DeviceSettingsViewModel::class.java)

        if (savedInstanceState != null) return
        // Go to list
        val fragment = DeviceListFragment()
        // The list itself is pushed onto the back stack, so onBackPressed finishes the activity
        // rather than popping it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_frame, fragment, DeviceListFragment.TAG)
            .addToBackStack(DeviceListFragment.TAG)
            .commit()
    }

    fun goToOrder() {
        // The order screen needs a selected device. Without one the call is ignored.
        if (viewModel.selectedDevice != null) {
            goToNextFragment(
                fragment = DeviceOrderFragment(),
                tag = DeviceOrderFragment.TAG
            )
        }
    }

    fun addNewDevice() {
        startActivity(Intent(this.applicationContext, AddNewDeviceActivity::class.java))
    }

    fun changeDeviceSettings() {
        goToNextFragment(
            fragment = DeviceSettingsFragment(),
            tag = DeviceSettingsFragment.TAG
        )
    }

    private fun goToNextFragment(fragment: Fragment, tag: String?) {
        // Go to the new fragment, setting the animations right.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left, // Coming from the right. Current fragment goes to the left.
                R.anim.slide_in_left, R.anim.slide_out_right  // Coming from the left. Going to the right.
            )
            .replace(R.id.fragment_frame, fragment, tag)
            .addToBackStack(tag) // Each time we move forward we keep the old one in the backstack.
            .commit()
    }

    /**
     * Because every transaction uses replace, the fragments list normally holds only the one
     * currently shown.
     */
    override fun onBackPressed() {
        // Get the list of fragments.
        val fragments = supportFragmentManager.fragments
        // Pop back while any fragment other than the list is shown; otherwise leave.
        if (fragments.any { it.tag != DeviceListFragment.TAG }) {
            // popBackStack is queued and does not run immediately, hence the early return.
            supportFragmentManager.popBackStack()
            return
        } else {
            finish()
            // Closes with the reverse slide used when going back between fragments.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }
}
