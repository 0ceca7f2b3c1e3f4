package com.velnelin.cloud.industry4.connectionManager.internal

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.commandService.ICommandService
import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory

/**
 * Connection pool manager.
 *
 * @param factory [IIndustry4ConnectionFactory] used to generate different connections.
 */
class ConnectionPoolManager(private val factory: IIndustry4ConnectionFactory, private val commandService: ICommandService? = null) : IConnectionPoolManager {
    // Internal variables.
    private val connectionPoolInternal: Cache<String, IIndustry4Connection> = CacheBuilder.newBuilder().weakValues().build()
    private val TAG = ConnectionPoolManager::class.java.simpleName

    /**
     * Values are held weakly, so a connection no one else references may be collected and dropped;
     * the next call then creates a fresh one.
     */
    override fun provideConnection(deviceID: String) : IIndustry4Connection {
        // Check if the requested connection is in cache.
        val cmp = connectionPoolInternal.getIfPresent(deviceID)
        if(cmp != null) {
            // If the connection is already stored in cache, returns it and check if it is connected.
            TexaCloudLog.v(TAG, "Channel $deviceID already exists,returning it.")
            // Connect it if it isn't.
            if(!cmp.isConnected()) {
                // A cached connection is only reconnected here, never bound to the command service
                // again.
                cmp.connect()
            }
        } else {
            // Otherwise create it.
            val newConn = factory.create(deviceID)
            // Stored and bound before connect() is called, so the command service is attached
            // before the connection goes live.
            storeConnection(deviceID, newConn)
            if (commandService != null) {
                commandService.bindConnection(newConn)
            }
            newConn.connect()
            TexaCloudLog.v(TAG, "Channel created for device: $deviceID")
            return newConn
        }
        // Returns the cached connection.
        return cmp
    }

    // It save the connection on the cache.
    internal fun storeConnection(deviceID: String, connection: IIndustry4Connection) {
        connectionPoolInternal.put(deviceID, connection)
    }

    override fun isConnected(deviceID: String): Boolean {
        val cmp: IIndustry4Connection? = connectionPoolInternal.getIfPresent(deviceID)
        if(cmp != null){
            // Returns the connection state simply by checking it if it is connected.
            return cmp.isConnected()
        }
        // An absent entry includes a connection already collected from the weak-value cache, which
        // reads as not connected.
        return false
    }
}
