package com.velnelin.cloud.industry4.dataPublisher

import android.content.Context

import com.velnelin.cloud.industry4.authenticator.IAuthenticator
import com.velnelin.cloud.industry4.dataPublisher.internal.Industry4ConnectionIotHub

/**
 * Factory for a generic Industry4 connection.
 *
 * @param context Context used by the connections.
 * @param gatewayID of the gateway in use.
 * @param authenticator to use.
 */
class Industry4ConnectionFactory(override val context: Context, override val gatewayID: String, override val authenticator: IAuthenticator) : IIndustry4ConnectionFactory {
    /**
     * Every call returns a new Industry4ConnectionIotHub sharing this factory's context, gateway
     * id and authenticator; nothing is cached here.
     */
    override fun create(deviceID: String) : IIndustry4Connection {
        return Industry4ConnectionIotHub(context, deviceID, gatewayID, authenticator)
    }
}
