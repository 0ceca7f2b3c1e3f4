/*
 * Builds DeviceSystemInfo from one shared builder. Fixed fields are filled once at construction,
 * and only the IP address is read again on each provideDeviceInfo call.
 */
package com.velnelin.laserexaminer.industry4.deviceInfo

import android.os.Build

import com.velnelin.cloud.industry4.models.base.DeviceSystemInfo
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider

import java.util.Locale

class DeviceInfoProviderImpl(
    private val gatewayIDProvider: GatewayIDProvider,
    private val ipAddressProvider: IpAddressProvider
) : DeviceInfoProvider {

    /**
     * Lives as long as this object and is mutated in place, so each build carries the init values
     * plus the latest IP.
     */
    private val dsiBuilder = DeviceSystemInfo.Companion.Builder()

    companion object {
        private val TAG = DeviceInfoProvider::class.java.simpleName
    }

    init {
        // The gateway ID, OS release and default locale are captured here only once. If the locale
        // changes from en-US to de-DE later, it still reports en-US.
        dsiBuilder.serialNumber = gatewayIDProvider.provideGatewayID()
        dsiBuilder.operativeSystemVersion = Build.VERSION.RELEASE
        dsiBuilder.language = Locale.getDefault().toLanguageTag()
        dsiBuilder.softwareVersion = "1.2.0"
    }

    override fun getGatewayIDProvider(): GatewayIDProvider {
        return gatewayIDProvider
    }

    override fun getIpAddressProvider(): IpAddressProvider {
        return ipAddressProvider
    }

    override fun provideDeviceInfo(): DeviceSystemInfo {
        // Read on every call, since the address can change while the app runs.
        dsiBuilder.ipAddress = getIpAddressProvider().provideIP()
        return dsiBuilder.build()
    }
}
