/*
 * Fallback for a slow update check: disposes its subscription, then routes the splash screen
 * onward.
 */
package com.velnelin.laserexaminer.app.splash

import android.util.Log

import java.util.TimerTask

class AppUpdateTimerTask(private val activity: SplashActivity) : TimerTask()
{
    override fun run()
    {
        Log.v(SplashActivity.TAG, "App udpater timer expired")
        activity.appUpdateDisposable.dispose()
        activity.manageAppContext()
    }

}
