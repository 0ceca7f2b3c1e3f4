/*
 * Hosts the home screen: it injects Communication and GdprAPI, builds the shared HomeViewModel
 * through HomeViewModelFactory, and puts HomeFragment in fragment_frame on first creation.
 * Fragments reach the view model and navigation through this activity, which either swaps
 * EditCompanyFragment into the same frame or starts the procedure, reports and settings activities
 * with a slide animation. Back navigation pops the company editor when it is shown and otherwise
 * finishes this activity together with those below it of the same affinity.
 */
package com.velnelin.laserexaminer.app.home

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.gdpr.GdprAPI
import com.velnelin.laserexaminer.model.WearProcedureType
import javax.inject.Inject

class HomeActivity : AppCompatActivity() {

    @Inject
    lateinit var communication: Communication

    @Inject
    lateinit var gdprAPI: GdprAPI

    internal lateinit var viewModel: HomeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Injection must come before the factory line, because the lateinit gdprAPI is read right
        // after.
        AppInjector.appComponent().inject(this)
        val factory = HomeViewModelFactory(application, gdprAPI)
        // Scoped to this activity, the provider returns the same HomeViewModel across
        // configuration changes and to the fragments that read viewModel.
        viewModel = ViewModelProvider(this, factory).get(HomeViewModel::class.java)

        // On recreation the fragment manager restores the existing fragments, so adding
        // HomeFragment again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = HomeFragment()
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_frame, fragment, HomeFragment.TAG)
                .addToBackStack(HomeFragment.TAG)
                .commit()
        }
    }

    /*------------------------------- Go to using Intent -------------------------------*/

    fun goToWearProcedure(procedureType: WearProcedureType) {
        val intent = Intent(applicationContext, WearProcedureActivity::class.java)
        // WearProcedureActivity reads the procedure type from this extra.
        intent.putExtra(WearProcedureActivity.PROCEDURE_ARGUMENT, procedureType)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /*------------------------------- Go to using Fragment -------------------------------*/

    fun goToCompany() {
        // create a Fragment to be placed in the activity layout
        val fragment = EditCompanyFragment()

        // The four animations cover enter and exit on push and on pop; the back stack entry lets
        // onCompanySaved and onBackPressed return to HomeFragment by popping.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
            .replace(R.id.fragment_frame, fragment, EditCompanyFragment.TAG)
            .addToBackStack(EditCompanyFragment.TAG)
            .commit()
    }

    fun goToReports() {
        val intent = Intent(applicationContext, ReportsActivity::class.java)
        // SINGLE_TOP reuses ReportsActivity if it is already on top of the task instead of
        // starting another copy.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun goToSettings() {
        startActivity(Intent(applicationContext, DeviceSettingsActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun onCompanySaved() {
        supportFragmentManager.popBackStack()
    }

    /*-------------------------------------- Misc -------------------------------------*/

    override fun onBackPressed() {
        // HomeFragment also sits on the back stack, so popping only while the editor is present
        // avoids leaving an empty frame.
        if(supportFragmentManager.fragments.any { it.tag == EditCompanyFragment.TAG }) {
            supportFragmentManager.popBackStack()
        } else {
            finishAffinity()
        }
    }
}
