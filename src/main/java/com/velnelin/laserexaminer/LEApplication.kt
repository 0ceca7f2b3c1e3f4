/*
 * Concrete application that logs its creation and then passes itself to AppInjector.init, only
 * after the base onCreate has run.
 */
package com.velnelin.laserexaminer

import android.util.Log

import com.velnelin.laserexaminer.dagger.AppInjector

class LEApplication: BaseLaserExaminerApplication() {

    companion object {
        private var TAG = LEApplication.Companion::class.qualifiedName
    }

    override fun onCreate() {
        super.onCreate()

        Log.d(TAG, "Created application")
        AppInjector.init(this)
    }

}
