/*
 * Checks that AppUpdaterManager, given a feed URL that WebStandIn cannot serve, publishes an
 * AppUpdate with both fields null and marks itself checked. The check helper subscribes to
 * latestAppVersion before calling checkUpdates.
 */
package com.velnelin.laserexaminer.appUpdater

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.WebStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterManagerTest {

    private fun check(feedUrl: String): AppUpdate {
        val manager = AppUpdaterManager(RuntimeEnvironment.getApplication(), feedUrl)
        var result: AppUpdate? = null
        manager.latestAppVersion.subscribe { result = it }
        manager.checkUpdates()
        val end = System.currentTimeMillis() + 5000
        // Each pass idles the main looper so posted work can run; the loop ends at the first value
        // or after 5000 ms, and result!! then fails the test if nothing came.
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(manager.alreadyChecked)
        return result!!
    }

    @Test
    fun aFeedThatCannotBeReadGivesNoAnswer() {
        val missing = check(WebStandIn.start() + "/app-update/none.json")
        assertNull(missing.isUpdateAvailable)
        assertNull(missing.update)
    }
}
