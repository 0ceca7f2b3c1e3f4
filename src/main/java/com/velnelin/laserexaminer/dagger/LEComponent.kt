/*
 * Declares the graph built from LEModule and Industry4Module, whose @Singleton bindings are each
 * created at most once per component. Each inject method fills the @Inject members of the object
 * it is given.
 */
package com.velnelin.laserexaminer.dagger

import com.velnelin.laserexaminer.BaseLaserExaminerApplication
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment
import com.velnelin.laserexaminer.app.home.HomeActivity
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity
import com.velnelin.laserexaminer.app.reports.ReportsActivity
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity
import com.velnelin.laserexaminer.app.splash.SplashActivity
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.rx.LaserExaminerRx

import dagger.Component

import javax.inject.Singleton

/**
 * The app's object graph; DaggerLEComponent implements it.
 */
@Singleton
@Component(modules = [LEModule::class, Industry4Module::class])
interface LEComponent {

    fun inject(target: SplashActivity)

    fun inject(target: HomeActivity)

    /**
     * Dagger injects the members of the declared parameter type, so a subclass passed here gets
     * only the fields OnboardBaseActivity declares.
     */
    fun inject(target: OnboardBaseActivity)

    fun inject(target: WearProcedureActivity)

    fun inject(target: WearProcedureService)

    fun inject(target: LaserExaminerRx)

    fun inject(target: ReportsActivity)

    fun inject(target: BaseLaserExaminerApplication)

    fun inject(target: FirmwareFragment)

    /**
     * The different parameter name has no effect; inject methods are matched by parameter type.
     */
    fun inject(deviceSettingsActivity: DeviceSettingsActivity)
}
