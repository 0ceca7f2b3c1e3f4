/*
 * Shows the splash screen, asks the update manager for the latest version and waits at most ten
 * seconds for an answer before routing onward. Three paths end in manageAppContext: a result
 * without an update, the timer task firing, and the update dialog's buttons. manageAppContext
 * cancels the shared Timer, so the fallback does not fire after a result. Routing picks the
 * license screen, home or intro. The choice depends on license acceptance and on whether the saved
 * device name matches a stored device.
 */
package com.velnelin.laserexaminer.app.splash

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.github.javiersantos.appupdater.objects.Update
import com.velnelin.laserexaminer.R
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.intro.IntroActivity
import com.velnelin.laserexaminer.app.license.AcceptLicenseActivity
import com.velnelin.laserexaminer.app.license.LicenseSharedPreferences
import com.velnelin.laserexaminer.appUpdater.AppUpdate
import com.velnelin.laserexaminer.appUpdater.AppUpdaterManager
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.dagger.isMockMode
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.utils.PlaceholderUtils
import com.velnelin.laserexaminer.views.CustomDialog
import com.velnelin.laserexaminer.views.CustomDialogDelegate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.Timer

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlin.concurrent.thread

class SplashActivity : AppCompatActivity()
{
    companion object
    {
        // Inside the companion object, this refers to the companion itself, so the tag is the
        // companion's qualified name.
        val TAG = this::class.qualifiedName
    }

    /**
     * Shared by the update subscription, AppUpdateTimerTask, manageAppContext and onDestroy, and
     * cancelled by each of these except the task. Cancelling it drops the pending fallback.
     */
    val timer = Timer()
    @Inject
    lateinit var appUpdaterManager: AppUpdaterManager

    /**
     * Assigned in onCreate before the fallback task is scheduled, so the task and onDestroy can
     * always dispose it.
     */
    lateinit var appUpdateDisposable: Disposable
    /**
     * Set only when a result reports an available update.
     */
    var appUpdate: AppUpdate? = null

    private var alertDialog: CustomDialog? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Log.v(TAG, "onCreate")
        AppInjector.appComponent().inject(this)

        // Results are handled on the main thread. The timer is cancelled first so the fallback
        // cannot route a second time. isUpdateAvailable is compared with true, so a null value
        // counts as no update and goes straight to routing.
        appUpdateDisposable = appUpdaterManager.latestAppVersion
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext =
                        {
                            Log.v(TAG, "appUpdateDisposable onNext. isAvailable? ${it.isUpdateAvailable}")
                            timer.cancel()
                            if (it.isUpdateAvailable == true)
                            {
                                Log.v(TAG, "appUpdateDisposable onNext")
                                appUpdate = it
                                runOnUiThread {
                                    // Relies on update being non-null whenever an update is
                                    // reported as available.
                                    showAppUpdateDialog(it.update!!)
                                }
                            }
                            else
                            {
                                manageAppContext()
                            }
                        },
                        onError =
                        {
                            Log.e(TAG, "appUpdateDisposable error")
                        },
                        onComplete =
                        {
                            Log.e(TAG, "appUpdateDisposable completed")
                        }
                )


        // Starts the check whose result arrives through the subscription above.
        appUpdaterManager.checkUpdates()
        // Routes on without the result if the check takes longer than this.
        timer.schedule(AppUpdateTimerTask(this), 10000)


        // If the package lookup fails, the version label keeps whatever the layout gives it.
        try
        {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.app_version_tv).text = pInfo.versionName
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            Log.e(TAG, "Set app version", e)
        }
    }

    /**
     * Stops pending results and the fallback timer from routing from a destroyed activity.
     */
    override fun onDestroy()
    {
        super.onDestroy()
        Log.v(TAG, "onDestroy")
        appUpdateDisposable.dispose()
        timer.cancel()
    }

    override fun onResume()
    {
        super.onResume()
        Log.v(TAG, "onResume")
        // When the manager reports a finished check, routing runs again off the main thread, which
        // the database work in manageAppContext needs.
        if (appUpdaterManager.alreadyChecked)
        {
            GlobalScope.async(Dispatchers.IO) {
                manageAppContext()
            }
        }
    }


    override fun onStop()
    {
        super.onStop()
        Log.v(TAG, "onStop")
    }

    /**
     * The message fills the localized placeholder with the latest version. Both buttons eventually
     * reach manageAppContext unless the download link opens another app.
     */
    fun showAppUpdateDialog(update: Update)
    {

        alertDialog = CustomDialog.Builder()
                .setTitle(getString(R.string.app_update))
                .setMessage(
                        PlaceholderUtils.formatLocalizeString(
                                getString(R.string.app_update_message),
                                update.latestVersion
                        )
                )
                .setOkButton(
                        getString(R.string.yes_update),
                        object : CustomDialogDelegate
                        {
                            override fun onClickedButton()
                            {
                                try
                                {
                                    // Opens the download URL with whatever app handles ACTION_VIEW
                                    // for it.
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.urlToDownload.toString()))
                                    startActivity(intent)

                                }
                                catch (notFound: ActivityNotFoundException)
                                {
                                    // With no app able to open the link, the splash screen carries
                                    // on routing instead of waiting.
                                    GlobalScope.async(Dispatchers.IO) {
                                        manageAppContext()
                                    }
                                }
                            }
                        })
                .setCancelButton(
                        getString(R.string.remind_me_later),
                        object : CustomDialogDelegate
                        {
                            override fun onClickedButton()
                            {
                                // Choosing to be reminded later skips the update and routes on a
                                // background thread.
                                GlobalScope.async(Dispatchers.IO) {
                                    manageAppContext()
                                }
                            }
                        }
                )
                .build()


        // Shown with the activity's TAG so the fragment manager can identify it.
        alertDialog?.show(supportFragmentManager, TAG)

    }


    /**
     * Can run on the main thread, on the Timer thread or on an IO coroutine. Cancelling the timer
     * first keeps a later fallback from calling it again.
     */
    fun manageAppContext()
    {
        timer.cancel()
        val dbInstance = LeDB.getInstance(this@SplashActivity.application)
        // Room refuses the main thread, where the update check's result calls this: the mock device
        // is written on another thread, and is stored before the device name is read below. On a later
        // start it is stored already and its insert fails; routing goes on as before.
        if (isMockMode(application))
            thread { runCatching { insertMockDevice(this, LEDeviceRepository.getInstance(dbInstance.leDeviceDao()), dbInstance) } }.join()
        val deviceName = DeviceNameSharedPreferences.getDeviceName(applicationContext)
        val leRepository = LEDeviceRepository.getInstance(dbInstance.leDeviceDao())
        ReportRepository.getInstance(dbInstance.reportDao())
        val listLeMutableLiveData = leRepository.allDevices
        // LiveData.observe must be called on the main thread, while this method may be on a
        // background one.
        runOnUiThread()
        {

            // The first emission starts the chosen activity and finishes this screen, so a return
            // or a later change of the device list does not start it again.
            listLeMutableLiveData.observe(this, Observer {
                // True only when a name is stored and some device has that ssid. For example, name
                // X with ssids A and X gives true, while a null name gives false without checking
                // the list.
                val res = if (deviceName != null)
                    it.any { device ->
                        device.ssid == deviceName
                    }
                else
                {
                    false
                }
                // An unaccepted latest license always leads to the license screen, which receives
                // whether a device matched. Otherwise a match goes to home and no match goes to
                // intro.
                var intent: Intent = if (!LicenseSharedPreferences.hasUserAcceptedLatestLicenceVersion(applicationContext))
                {
                    AcceptLicenseActivity.getIntent(applicationContext, res)
                }
                else
                    if (res) Intent(applicationContext, HomeActivity::class.java)
                    else Intent(applicationContext, IntroActivity::class.java)

                startActivity(intent)
                finish()
            })
        }
    }

}
