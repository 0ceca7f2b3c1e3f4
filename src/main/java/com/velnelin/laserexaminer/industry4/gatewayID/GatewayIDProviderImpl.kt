package com.velnelin.laserexaminer.industry4.gatewayID

import android.content.Context
import com.velnelin.cloud.industry4.udm.TexaCloudUtils

/**
 * An implementation of the [GatewayIDProvider] to provide the Gateway ID of the current device.
 * The gateway ID is the unique device ID provided by [TexaCloudUtils].
 * @property context the android context.
 */
class GatewayIDProviderImpl constructor(private val context: Context) : GatewayIDProvider {

    /**
     * Provides the current Gateway ID.
     */
    override fun provideGatewayID(): String {
        // The ID is fetched from TexaCloudUtils on every call and is not cached here.
        return TexaCloudUtils.getUniqueDeviceId(this.context)
    }
}
