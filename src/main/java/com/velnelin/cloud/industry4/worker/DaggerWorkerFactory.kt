/*
 * Builds WorkManager workers by reflection from their class name. For GatewayInternalWorker, it
 * then assigns the synchronizer, connection manager, queues and publisher that this factory
 * received when constructed. Any other worker class is returned as built, with nothing assigned.
 */
package com.velnelin.cloud.industry4.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.velnelin.cloud.industry4.commandResponsePublisher.ICommandResponsePublisher
import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.synchronizer.IDataSynchronizer

class DaggerWorkerFactory(
        private val dataSynchronizer: IDataSynchronizer,
        private val connectionPoolManager: IConnectionPoolManager,
        private val messageQueue: IMessageQueue<ByteArray>,
        private val commandQueueSQLite: IMessageQueue<CommandRequest>,
        private val commandResponsePublisher: ICommandResponsePublisher
) : WorkerFactory() {

    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker {
        // Class.forName throws if the class cannot be found, and asSubclass throws if the class is
        // not a ListenableWorker.
        val workerClazz = Class.forName(workerClassName).asSubclass(ListenableWorker::class.java)
        // Every worker class needs a (Context, WorkerParameters) constructor, or
        // getDeclaredConstructor throws NoSuchMethodException.
        val workerConstructor = workerClazz.getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
        val instance = workerConstructor.newInstance(appContext, workerParameters)

        // Dependencies are assigned only after construction, so the worker's constructor cannot
        // use them.
        when (instance) {
            is GatewayInternalWorker -> {
                instance.dataSynchronizer = dataSynchronizer
                instance.connectionPoolManager = connectionPoolManager
                instance.messageQueue = messageQueue
                instance.commandQueueSQLite = commandQueueSQLite
                instance.commandResponsePublisher = commandResponsePublisher
            }
        }
        return instance
    }
}
