/*
 * Base application class that carries an injected gateway field and only delegates onCreate to the
 * platform.
 */
package com.velnelin.laserexaminer

import android.app.Application

import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway

import javax.inject.Inject

open class BaseLaserExaminerApplication: Application() {

    @Inject
    lateinit var gateway: TexaIndustry4Gateway

    override fun onCreate() {
        super.onCreate()
    }
}
