/*
 * Wires the cloud gateway. An authenticator is built from four settings, and one gateway ID
 * provider supplies the ID to both the connection factory and the gateway. A connection watcher
 * sits over that gateway, and device info is drawn from the gateway ID and the IP address.
 * Industry4ManagerImpl joins the gateway, watcher, device info and ID provider. Every binding is
 * @Singleton, so each object is built once per component and shared, and the Context comes from
 * LEModule's binding, which is the application.
 */
package com.velnelin.laserexaminer.dagger

import android.content.Context

import com.velnelin.cloud.industry4.authenticator.IAuthenticator
import com.velnelin.cloud.industry4.authenticator.IAuthenticatorFactory
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory
import com.velnelin.cloud.industry4.dataPublisher.Industry4ConnectionFactory
import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcherImpl
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProvider
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProviderImpl
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProviderImpl
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProviderImpl
import com.velnelin.laserexaminer.industry4.manager.Industry4ManagerImpl

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

/**
 * The cloud gateway's part of the graph. Its URLs and client credentials come from the app's
 * settings file.
 */
@Module
class Industry4Module {

    /**
     * Reads the settings file four times; any absent key throws IllegalStateException the first
     * time the authenticator is requested.
     */
    @Provides
    @Singleton
    fun provideAuthenticator(context: Context): IAuthenticator = IAuthenticatorFactory.create(
        context,
        appSetting(context, "cloud.client.id"),
        appSetting(context, "cloud.client.secret"),
        appSetting(context, "cloud.auth.url"),
        appSetting(context, "cloud.census.url")
    )

    @Provides
    @Singleton
    fun provideGatewayIDProvider(context: Context): GatewayIDProvider = GatewayIDProviderImpl(context)

    /**
     * The gateway ID is taken from the provider once, when the factory is built, and the factory
     * keeps that value.
     */
    @Provides
    @Singleton
    fun provideDataPublisherFactory(context: Context, authenticator: IAuthenticator,
                                    gatewayIDProvider: GatewayIDProvider): IIndustry4ConnectionFactory =
        Industry4ConnectionFactory(context, gatewayIDProvider.provideGatewayID(), authenticator)

    @Provides
    @Singleton
    fun provideGateway(context: Context, connectionFactory: IIndustry4ConnectionFactory,
                       gatewayIDProvider: GatewayIDProvider): TexaIndustry4Gateway {
        val builder = TexaIndustry4Gateway.Companion.Builder()
        builder.setContext(context)
        builder.setIndustry4ConnectionFactory(connectionFactory)
        // The ID is fetched from the provider again here rather than taken from the connection
        // factory.
        builder.setGatewayID(gatewayIDProvider.provideGatewayID())
        return builder.build()
    }

    /**
     * Bound as the concrete class, not an interface, so consumers must request
     * LaserExaminerConnectionWatcherImpl itself.
     */
    @Provides
    @Singleton
    fun provideLaserConnectionWatcher(gateway: TexaIndustry4Gateway): LaserExaminerConnectionWatcherImpl =
        LaserExaminerConnectionWatcherImpl(gateway)

    @Provides
    @Singleton
    fun provideIPProvider(context: Context): IpAddressProvider = IpAddressProviderImpl(context)

    @Provides
    @Singleton
    fun provideDeviceInfoProvider(ipAddressProvider: IpAddressProvider,
                                  gatewayIDProvider: GatewayIDProvider): DeviceInfoProvider =
        DeviceInfoProviderImpl(gatewayIDProvider, ipAddressProvider)

    /**
     * Dagger binds by return type, so this supplies Industry4Manager whatever the method is
     * called.
     */
    @Provides
    @Singleton
    fun provideIndustry4Module(gateway: TexaIndustry4Gateway,
                               connectionWatcher: LaserExaminerConnectionWatcherImpl,
                               deviceInfoProvider: DeviceInfoProvider,
                               gatewayIDProvider: GatewayIDProvider): Industry4Manager =
        Industry4ManagerImpl(gateway, connectionWatcher, deviceInfoProvider, gatewayIDProvider)
}
