package com.velnelin.laserexaminer.dagger

import com.velnelin.laserexaminer.BaseLaserExaminerApplication

/**
 * Holds the app's one component. init runs from LEApplication.onCreate, before any activity,
 * service or LaserExaminerRx asks for appComponent.
 */
object AppInjector {

    private lateinit var component: LEComponent

    fun init(application: BaseLaserExaminerApplication) {
        component = DaggerLEComponent.builder()
            .lEModule(LEModule(application))
            .build()
        component.inject(application)
    }

    fun appComponent(): LEComponent = component
}
