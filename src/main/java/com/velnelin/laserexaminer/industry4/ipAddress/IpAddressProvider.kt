package com.velnelin.laserexaminer.industry4.ipAddress

import android.content.Context

/**
 * This interface is in charge to provide the IP Address in base of a specific implementation.
 */
interface IpAddressProvider {

    /**
     * The Android App context.
     */
    val context: Context

    /**
     * Provides the current IP Address in base of the current type of implementation.
     * @return the current IP Address as String if it is possible provide it, null otherwise.
     */
    fun provideIP(): String?
}
