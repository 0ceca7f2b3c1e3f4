package com.velnelin.laserexaminer.industry4.gatewayID

/**
 * This interface is in charge to provide the Gateway ID in base of the device Unique ID.
 */
interface GatewayIDProvider{
    /**
     * Provides  the Gateway ID in base of a implementation.
     * @return the Gateway ID.
     */
    fun provideGatewayID(): String
}
