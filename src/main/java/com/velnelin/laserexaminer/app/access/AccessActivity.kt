package com.velnelin.laserexaminer.app.access

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.access.company.CompanySettingsFragment
import com.velnelin.laserexaminer.app.onboard.OnboardActivity

/**
 * First setup after the intro: hosts the company form, then goes on to pairing.
 */
class AccessActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_frame, CompanySettingsFragment())
                .commit()
        }
    }

    /**
     * Called by CompanySettingsFragment once the company is saved, or left empty.
     */
    fun onCompleted() {
        startActivity(Intent(applicationContext, OnboardActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
