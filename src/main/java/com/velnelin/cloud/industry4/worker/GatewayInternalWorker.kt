/*
 * A WorkManager job that, on the IO dispatcher, answers expired commands and then drains queued
 * data messages for each device of one gateway. Its collaborators are internal lateinit fields
 * that are assigned from outside before the job runs. doWork first checks that they are set,
 * waiting once before giving up. It then publishes an Expired response for each expired queued
 * command and deletes that command. After that it passes each device with queued messages and a
 * connected client to the data synchronizer. The result is failure for missing setup, retry if any
 * client stayed disconnected, and success otherwise.
 */
package com.velnelin.cloud.industry4.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.commandResponsePublisher.ICommandResponsePublisher
import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.commands.CommandResponse
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.synchronizer.IDataSynchronizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class GatewayInternalWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        private val TAG = GatewayInternalWorker::class.java.simpleName
        /**
         * Input-data key under which the caller must supply the gateway ID; without it the job
         * fails once the dependency check passes.
         */
        const val GatewayIDKey = "GatewayIDKey"
    }

    /**
     * Reading any of these fields before it is assigned throws
     * UninitializedPropertyAccessException, so checkDependencies tests isInitialized before the
     * queues and publishers are used.
     */
    internal lateinit var messageQueue: IMessageQueue<ByteArray>
    internal lateinit var commandQueueSQLite: IMessageQueue<CommandRequest>
    internal lateinit var connectionPoolManager: IConnectionPoolManager
    internal lateinit var dataSynchronizer: IDataSynchronizer
    internal lateinit var commandResponsePublisher: ICommandResponsePublisher

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // The early exits use return@supervisorScope; the scope's final expression becomes the
            // worker's Result.
            supervisorScope {
                TexaCloudLog.i(TAG, "Industry 4.0 Dequeue job started")

                //Wait and check again for dependencies
                if (!checkDependencies()) {
                    TexaCloudLog.w(TAG, "Missing dependencies, waiting.")
                    // A single 10-second suspension gives the fields time to be assigned; a second
                    // failed check ends the run for good with failure.
                    delay(10000)
                    if (!checkDependencies()) {
                        TexaCloudLog.w(TAG, "Missing dependencies failed again. Aborted.")
                        return@supervisorScope Result.failure()
                    }
                }
                TexaCloudLog.v(TAG, "All settings validated, will proceed to dequeue")
                // getString yields null when the key is absent from inputData.
                val gatewayID = inputData.getString(GatewayIDKey)
                if (gatewayID == null)
                {
                    TexaCloudLog.w(TAG, "Missing Gateway ID, Unable to run worker")
                    return@supervisorScope Result.failure()
                }
                // Expired commands are handled before the data-queue check, so they are still
                // answered on runs where no data messages are queued.
                val uniqueInstrumentsToDequeue = commandQueueSQLite.getInstrumentWithQueuedMessageItem();
                TexaCloudLog.i(TAG, "Found ${uniqueInstrumentsToDequeue.size} devices with queued commands")
                for (deviceId in uniqueInstrumentsToDequeue)
                {
                    //Answer every expired command with an Expired response and remove it from the queue
                    val deviceExpiredMessageToDequeue = commandQueueSQLite.getExpiredMessageItem(deviceId);
                    TexaCloudLog.i(TAG, "Device ${deviceId} has ${deviceExpiredMessageToDequeue.size} expired messages")
                    for (messageItem in deviceExpiredMessageToDequeue)
                    {
                        val responseBuilder = CommandResponse.Companion.Builder()
                            .initFromCommandRequest(messageItem.payloadMessage)
                        responseBuilder.commandResponseStatus = CommandResponseStatus.Expired
                        responseBuilder.gatewayID = gatewayID
                        // The response is published before the row is deleted, so if publishing
                        // throws, the command stays queued for a later run.
                        commandResponsePublisher.publishCommandResponse(deviceId, responseBuilder.build())
                        commandQueueSQLite.deleteQueueMessageItem(messageItem.id);
                    }
                }
                //Check if there is any messages to dequeue
                val uniqueInstrumentsMessageToDequeue = messageQueue.getInstrumentWithQueuedMessageItem()
                // With no devices waiting, no client can be left unsynchronized, so the run
                // succeeds without opening connections.
                if (uniqueInstrumentsMessageToDequeue.isEmpty()) {
                    TexaCloudLog.i(TAG, "There is no message inside the database. Skipping.")
                    return@supervisorScope Result.success()
                }

                //Try to dequeue message for every client
                var allClientsSynchronized = true;
                for (deviceId in uniqueInstrumentsMessageToDequeue) {
                    TexaCloudLog.v(TAG, "Begin dequeue process for device: $deviceId")

                    // Devices are processed one at a time, so each disconnected device adds its
                    // 30-second wait. With three such devices the loop waits 90 seconds in total.
                    val currentClient = connectionPoolManager.provideConnection(deviceId)
                    if (!currentClient.isConnected()) {
                        TexaCloudLog.v(TAG, "Client $deviceId is not connected, waiting for callback")
                        delay(30000)
                        if (!currentClient.isConnected())
                        {
                            TexaCloudLog.e(TAG, "Client still not connected after delay")
                            // A skipped device makes the final result retry, so WorkManager
                            // schedules the job again.
                            allClientsSynchronized = false;
                            continue;
                        }
                        else{
                            TexaCloudLog.v(TAG, "Client is now connected")
                        }
                    }
                    TexaCloudLog.v(TAG, "Client connected!")
                    TexaCloudLog.v(TAG, "Begin dequeuing messages")
                    dataSynchronizer.synchronizerTask(deviceId, currentClient)
                }
                System.gc();

                // For example, if device A synchronizes but device B never connects, the flag is
                // false and the result is retry.
                if (allClientsSynchronized)
                    Result.success()
                else
                    Result.retry()
            }
        }
    }

    /**
     * Returns false at the first unset field it tests and logs which one it was; doWork calls it
     * at most twice.
     */
    private fun checkDependencies(): Boolean {

        if (!this::dataSynchronizer.isInitialized) {
            TexaCloudLog.w(TAG, "Missing Data synchronizer, Unable to run worker")
            return false
        }
        if (!this::messageQueue.isInitialized) {
            TexaCloudLog.w(TAG, "Missing message queue handler, Unable to run worker")
            return false
        }
        if (!this::dataSynchronizer.isInitialized) {
            TexaCloudLog.w(TAG, "Missing Data synchronizer, Unable to run worker")
            return false
        }
        if (!this::commandQueueSQLite.isInitialized) {
            TexaCloudLog.w(TAG, "Missing Command queue , Unable to run worker")
            return false
        }
        if (!this::commandResponsePublisher.isInitialized) {
            TexaCloudLog.w(TAG, "Missing Command response publisher , Unable to run worker")
            return false
        }
        return true;
    }

}
