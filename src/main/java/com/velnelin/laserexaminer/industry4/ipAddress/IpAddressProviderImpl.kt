package com.velnelin.laserexaminer.industry4.ipAddress

import android.content.Context
import android.net.wifi.WifiManager
import android.text.TextUtils
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections

/**
 * An implementation of the [IpAddressProvider] to provide the private IP Address of the current device.
 * @property context the Android App Context
 */
class IpAddressProviderImpl constructor(override val context: Context) : IpAddressProvider {

    /**
     * Provides the current private IP Address of the device.
     * @return the IP Address if it is possible provide it, null otherwise.
     */
    override fun provideIP(): String? {
        val wifiManager: WifiManager = (this.context.applicationContext ?: this.context).
                getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiManager reports the IPv4 address as an int in little-endian order. Writing it
        // little-endian puts the first octet first: 0x0A01A8C0 becomes bytes C0 A8 01 0A, which is
        // 192.168.1.10.
        val ipByteArray = ByteBuffer.allocate(4)
        ipByteArray.order(ByteOrder.LITTLE_ENDIAN)
        ipByteArray.putInt(wifiManager.connectionInfo.ipAddress)
        val inetAddress: InetAddress
        try {
            inetAddress = InetAddress.getByAddress(null, ipByteArray.array())
            if (!TextUtils.isEmpty(inetAddress.hostAddress) && "0.0.0.0" != inetAddress.hostAddress)
                return inetAddress.hostAddress
        } catch (e: UnknownHostException) {
        }
        // Fall back to the first non-loopback, non-link-local address of any network interface
        try {
            // If getNetworkInterfaces returns null, Collections.list throws. The catch below
            // absorbs that, and the method returns null.
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(networkInterface.inetAddresses)) {
                    if (!addr.isLoopbackAddress && !addr.isLinkLocalAddress) {
                        var sAddr = addr.hostAddress
                        // IPv4 text never contains a colon, while IPv6 text always does.
                        val isIPv4 = sAddr.indexOf(':') < 0
                        // The first qualifying address wins, so the result depends on the order in
                        // which the interfaces are enumerated.
                        return if (isIPv4)
                            sAddr
                        else {
                            val delim = sAddr.indexOf('%') // drop IPv6 zone suffix
                            if (delim < 0)
                                sAddr.toUpperCase()
                            else
                                sAddr.substring(0, delim).toUpperCase()
                        }
                    }
                }
            }
        } catch (e: Exception) { }
        // Reached only when neither Wi-Fi nor any interface gave a usable address.
        return null
    }
}
