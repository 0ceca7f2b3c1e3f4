/*
 * Supplies a DeviceSystemInfo for this device and exposes the gateway ID and IP address providers
 * it draws on.
 */
package com.velnelin.laserexaminer.industry4.deviceInfo

import com.velnelin.cloud.industry4.models.base.DeviceSystemInfo
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider

interface DeviceInfoProvider {
    fun provideDeviceInfo(): DeviceSystemInfo
    fun getGatewayIDProvider(): GatewayIDProvider
    fun getIpAddressProvider(): IpAddressProvider
}
