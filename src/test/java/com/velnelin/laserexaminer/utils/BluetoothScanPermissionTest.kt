/*
 * Checks that BluetoothScanPermission names ACCESS_FINE_LOCATION as the permission to request and
 * that permissionGranted reads the grant state of the given context.
 */
package com.velnelin.laserexaminer.utils

import android.Manifest
import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BluetoothScanPermissionTest {

    @Test
    fun scanNeedsFineLocationFromQ() {
        val app: Application = RuntimeEnvironment.getApplication()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, BluetoothScanPermission.permissionNeeded)
        assertFalse(BluetoothScanPermission.permissionGranted(app))
        // Granting through the application's shadow, with no dialog, turns the answer to true, so
        // permissionGranted checks the context on each call rather than keeping its first answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(BluetoothScanPermission.permissionGranted(app))
    }
}
