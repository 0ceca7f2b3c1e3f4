package com.velnelin.cloud.industry4.connectionManager

import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection

/**
 * Connection pool manager.
 */
interface IConnectionPoolManager {
    /**
     * Activate a connection for the given device.
     *
     * @param deviceID id of the instrument that you want to connect to.
     * @return [IIndustry4Connection] for that instrument.
     */
    fun provideConnection(deviceID: String): IIndustry4Connection

    /**
     * Retrieve the connection state for the give instrument.
     * A connection in pool isn't an active one, so if you didn't touched a connection it will return false.
     *
     * @param deviceID deviceID to whom you want the connection state.
     * @return False if the instrument is not connected, otherwise it is True.
     */
    fun isConnected(deviceID: String): Boolean
}
