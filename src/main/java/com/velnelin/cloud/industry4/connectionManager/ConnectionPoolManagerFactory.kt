package com.velnelin.cloud.industry4.connectionManager

import com.velnelin.cloud.industry4.connectionManager.internal.ConnectionPoolManager
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory

/**
 * Singleton class for [IConnectionPoolManager] istances.
 */
object ConnectionPoolManagerFactory {
    /**
     * Build a new [IConnectionPoolManager] instance.
     *
     * @param factory [IIndustry4ConnectionFactory] used to generate different connections.
     * @return the new instance of [IConnectionPoolManager].
     */
    fun create(factory: IIndustry4ConnectionFactory): IConnectionPoolManager {
        // The pool built here gets no command service, so its connections are never bound to one.
        return ConnectionPoolManager(factory)
    }
}
