/*
 * Supplies the app-wide bindings: the application as Context, update checking, device
 * communication, the GDPR and web service clients, the instrument managers and a few utilities.
 * Addresses and credentials come from appSetting, which reopens and parses the bundled properties
 * file on every call. isMockMode chooses the Mock classes for the web service, mirroring and
 * firmware managers. A missing key throws IllegalStateException when the binding that needs it is
 * first built, not when the module is created.
 */
package com.velnelin.laserexaminer.dagger

import android.app.Application
import android.content.Context

import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationDelegate
import com.velnelin.carelib.communication.DeviceFilter
import com.velnelin.laserexaminer.appUpdater.AppUpdaterManager
import com.velnelin.laserexaminer.gdpr.GdprAPI
import com.velnelin.laserexaminer.gdpr.GdprAPIConverter
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminer.utils.LocationModuleManager
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.core.mock.firmware.FirmwareManagerMock
import com.velnelin.laserexaminerlib.core.mock.mirroring.MirroringManagerMock
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.mock.HttpTexaServiceMock

import dagger.Module
import dagger.Provides

import java.util.Properties

import javax.inject.Singleton

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

private const val SETTINGS_FILE = "settings.properties"

/**
 * Reads the settings file that ships with the app (assets/settings.properties): the base URLs,
 * client ids and secrets of the web services.
 */
internal fun appSetting(context: Context, key: String): String =
    Properties().apply { context.assets.open(SETTINGS_FILE).use { load(it) } }
        .getProperty(key) ?: throw IllegalStateException("$key missing from $SETTINGS_FILE")

/** True when the settings file selects the mock instrument, server and device (mock.mode). */
internal fun isMockMode(context: Context): Boolean = appSetting(context, "mock.mode").toBoolean()

/**
 * AppInjector builds one instance with the application and passes it to the component builder.
 */
@Module
class LEModule(private val application: Application) {

    // Shorthand for appSetting, using the application as the Context.
    private fun setting(key: String) = appSetting(application, key)

    // Unscoped, but it returns the same application object each time, so every Context in the
    // graph is the application and never an activity.
    @Provides
    internal fun provideContext(): Context = application

    @Provides
    @Singleton
    fun provideAppUpdaterManager(context: Context): AppUpdaterManager =
        AppUpdaterManager(context, setting("app.update.url"))

    @Provides
    @Singleton
    internal fun provideCommunicationDelegate(): CommunicationDelegate = object : CommunicationDelegate {
        override fun getContext(): Context = application
    }

    // Declared nullable, so consumers such as provideCommunication must accept DeviceFilter?,
    // although this method never returns null.
    @Provides
    @Singleton
    internal fun provideDeviceFilter(): DeviceFilter? = LEDeviceFilter()

    @Provides
    @Singleton
    internal fun provideCommunication(communicationDelegate: CommunicationDelegate, deviceFilter: DeviceFilter?): Communication =
        Communication(communicationDelegate, deviceFilter)

    // Retrofit uses the first converter that accepts a type, so ScalarsConverterFactory takes
    // strings and primitives and GdprAPIConverter gets only what remains. gdpr.url must end in a
    // slash, or Retrofit rejects it.
    @Provides
    @Singleton
    internal fun provideGdpr(): GdprAPI = Retrofit.Builder()
        .baseUrl(setting("gdpr.url"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GdprAPIConverter())
        .build()
        .create(GdprAPI::class.java)

    // In mock mode none of the four texa.* keys are read, so they may be absent. mock.mode itself
    // must be present either way, because a missing key throws, and any value other than true
    // reads as false.
    @Provides
    @Singleton
    internal fun provideHttpTexaService(): HttpTexaService = if (isMockMode(application)) HttpTexaServiceMock() else HttpTexaService(
        setting("texa.auth.url"),
        setting("texa.api.url"),
        setting("texa.client.id"),
        setting("texa.client.secret")
    )

    /**
     * The manager gets its socket when a device connects; the service it unlocks and measures
     * with is the app's one HttpTexaService.
     */
    @Provides
    @Singleton
    internal fun provideLeMirroringManager(httpTexaService: HttpTexaService): MirroringManager =
        (if (isMockMode(application)) MirroringManagerMock() else MirroringManager()).apply { setHttpTexaService(httpTexaService) }

    // Reads mock.mode again; because both managers are singletons, it is read once for each per
    // component.
    @Provides
    @Singleton
    internal fun provideLeFirmwareManager(): FirmwareManager =
        if (isMockMode(application)) FirmwareManagerMock() else FirmwareManager()

    @Provides
    @Singleton
    internal fun provideLaserExaminerRx(): LaserExaminerRx = LaserExaminerRx()

    @Provides
    @Singleton
    fun provideLocationModuleManager(context: Context): LocationModuleManager = LocationModuleManager(context)

    @Provides
    @Singleton
    internal fun provideNetworkConnectionStateMonitor(): NetworkConnectionStateMonitor =
        NetworkConnectionStateMonitor(application)
}
