/*
 * Runs an update check against a JSON feed and pushes the outcome to subscribers of
 * latestAppVersion. Each checkUpdates call starts a new, separate check, so calling it twice can
 * emit two results.
 */
package com.velnelin.laserexaminer.appUpdater

import android.content.Context
import android.util.Log

import com.github.javiersantos.appupdater.AppUpdaterUtils
import com.github.javiersantos.appupdater.enums.AppUpdaterError
import com.github.javiersantos.appupdater.enums.UpdateFrom
import com.github.javiersantos.appupdater.objects.Update

import io.reactivex.subjects.PublishSubject

/**
 * Checks the update feed at [updateFeedUrl] and publishes each result on latestAppVersion.
 */
class AppUpdaterManager(private val context: Context, private val updateFeedUrl: String) {

    /**
     * Does not replay: subscribe before calling checkUpdates.
     */
    val latestAppVersion: PublishSubject<AppUpdate> = PublishSubject.create()

    /**
     * True once a check has given a result, success or failure.
     */
    @Volatile
    var alreadyChecked = false
        /**
         * Only this class writes the flag, and nothing resets it, so it stays true after the first
         * result.
         */
        private set

    fun checkUpdates() {
        AppUpdaterUtils(context)
            .setUpdateFrom(UpdateFrom.JSON)
            .setUpdateJSON(updateFeedUrl)
            .withListener(object : AppUpdaterUtils.UpdateListener {
                override fun onSuccess(update: Update, isUpdateAvailable: Boolean) {
                    // Set before the result is pushed, so a subscriber that reads alreadyChecked
                    // while handling the result sees true.
                    alreadyChecked = true
                    latestAppVersion.onNext(AppUpdate(isUpdateAvailable, update))
                }

                override fun onFailed(error: AppUpdaterError) {
                    Log.e(TAG, "Update check failed: $error")
                    alreadyChecked = true
                    // A failure still emits, with both fields null, so a subscriber waiting for an
                    // outcome always receives one.
                    latestAppVersion.onNext(AppUpdate(null, null))
                }
            })
            .start()
    }

    companion object {
        private val TAG = AppUpdaterManager::class.java.simpleName
    }
}
