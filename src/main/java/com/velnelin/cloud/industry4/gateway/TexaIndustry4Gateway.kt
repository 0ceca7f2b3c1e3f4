/*
 * Runs the gateway that an app calls as devices connect, send data and answer commands. The nested
 * Builder fills in any missing collaborator with a default, creating them in dependency order. The
 * constructor passes the collaborators to WorkManager through a custom worker factory and
 * schedules one unique periodic job. A device must go through connectedToDevice before
 * addMessageToQueue can start an immediate sync for it, though its messages are queued either way.
 * Stored command requests are read through the validator and answered with addCommandResponse,
 * which publishes the response and deletes the request.
 */
package com.velnelin.cloud.industry4.gateway

import android.content.Context
import android.util.Log
import androidx.core.util.Consumer
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.velnelin.cloud.core.logging.TexaCloudLog
import com.velnelin.cloud.industry4.commandResponsePublisher.CommandResponsePublisher
import com.velnelin.cloud.industry4.commandResponsePublisher.ICommandResponsePublisher
import com.velnelin.cloud.industry4.commandService.CommandService
import com.velnelin.cloud.industry4.commandService.ICommandService
import com.velnelin.cloud.industry4.connectionManager.IConnectionPoolManager
import com.velnelin.cloud.industry4.connectionManager.internal.ConnectionPoolManager
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4Connection
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory
import com.velnelin.cloud.industry4.messageQueue.CommandQueueSQLite
import com.velnelin.cloud.industry4.messageQueue.IMessageQueue
import com.velnelin.cloud.industry4.messageQueue.PayloadQueueSQLite
import com.velnelin.cloud.industry4.messageQueue.internal.SQLiteOpenHelperI4
import com.velnelin.cloud.industry4.models.base.DevicePayloadMessage
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.commands.CommandResponse
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.synchronizer.DataSynchronizer
import com.velnelin.cloud.industry4.synchronizer.IDataSynchronizer
import com.velnelin.cloud.industry4.udm.TexaCloudUtils
import com.velnelin.cloud.industry4.utils.ExclusionStrategy
import com.velnelin.cloud.industry4.validator.CommandValidator
import com.velnelin.cloud.industry4.validator.IValidator
import com.velnelin.cloud.industry4.worker.DaggerWorkerFactory
import com.velnelin.cloud.industry4.worker.GatewayInternalWorker
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * Serves as both the unique periodic work name and the tag on the request, so every gateway built
 * in one app shares a single scheduled job.
 */
private const val WorkName: String = "TexaIndustry4GatewayWorker"

class TexaIndustry4Gateway private constructor(private val context: Context,
                                               private val connectionPoolManager: IConnectionPoolManager,
                                               private val payloadMessageQueue: IMessageQueue<ByteArray>,
                                               private val commandQueueSQLite: IMessageQueue<CommandRequest>,
                                               private val dataSynchronizer: IDataSynchronizer,
                                               private val commandResponsePublisher: ICommandResponsePublisher,
                                               private val commandService: ICommandService,
                                               private val commandValidator: IValidator<CommandRequest, CommandResponseStatus>,
                                               private val gatewayID: String,
                                               private val gsonInstance: Gson)  {

    private val TAG = TexaIndustry4Gateway::class.java.simpleName
    /**
     * The periodic worker is only started while the device has a connected network.
     */
    private val workerConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    /**
     * Holds the connections registered by connectedToDevice. addMessageToQueue only syncs a device
     * found here. When the default ConnectionPoolManager is used, its cache keeps weak values, so
     * this map's strong reference is what keeps a registered connection in that cache.
     */
    private val mConnectionPool = Collections.synchronizedMap(HashMap<String, IIndustry4Connection>())

    init {

        // The worker factory gets the same synchronizer, pool manager, queues and publisher as the
        // gateway, so background work and foreground calls share one state. WorkManager accepts
        // only one initialize call per process, so building a second gateway in the same process
        // fails here.
        WorkManager.initialize(context,
            Configuration.Builder()
                .setWorkerFactory(DaggerWorkerFactory(dataSynchronizer, connectionPoolManager,
                                                      payloadMessageQueue, commandQueueSQLite,
                                                      commandResponsePublisher))
                .build())
        scheduleMessageDequeue()
        TexaCloudLog.v(TAG, "Gateway initialized")
    }

    /**
     *  Add a device message to message queue.
     *
     *  @param deviceSerial The deviceSerial that sent the message
     *  @param message The message to be published
     *
     *  */
    fun addMessageToQueue(deviceSerial: String, message: DevicePayloadMessage) {

        // The message is stored as UTF-8 JSON bytes before any connection check, so it stays
        // queued even when no connection is registered.
        payloadMessageQueue.insertQueueMessageItem(deviceSerial, gsonInstance.toJson(message).toByteArray(StandardCharsets.UTF_8))

        // A device that never went through connectedToDevice, or that was later removed by
        // disconnectedFromDevice, gets no immediate sync, only the warning below.
        val connection = mConnectionPool[deviceSerial]
        if (connection != null) {
            //TODO verificare
            GlobalScope.async {
                // The task runs on GlobalScope and its result is never awaited, so this method
                // returns before the sync finishes.
                dataSynchronizer.synchronizerTask(deviceSerial, connection)
            }

        } else {
            TexaCloudLog.w(TAG, "No connections available with deviceID: " + deviceSerial + ", please call connectedToDevice() first.")
        }
    }

    /**
     *  Adds a command response to the message queue.
     *
     *  @param deviceSerial The deviceSerial that sent the command response
     *  @param transactionID The transactionID associated with the command
     *  @param responseStatus The status of the command
     *  @param responseStatusDescription (Optional) Additional description of the current state
     *
     *  @Throws IllegalArgumentException If specified transactionID is not present in database
     *  */
    @Throws(IllegalArgumentException::class)
    fun addCommandResponse(deviceSerial: String, transactionID: String, responseStatus: CommandResponseStatus, responseStatusDescription: String? = null ) {

        // Verify if there is a command with specified transactionID
        var commandPresent = false

        // Reads every queued request for this device from storage on each call. Only the first
        // request with a matching transactionID is answered, because of the break below.
        for (item in commandQueueSQLite.getQueuedMessageItemByDeviceID(deviceSerial)) {

            if (item.payloadMessage.transactionID == transactionID) {

                commandPresent = true

                // The response is seeded from the stored request, then gets the caller's status
                // and description, plus this gateway's ID, before it is published.
                val commandResponse = CommandResponse.Companion.Builder().initFromCommandRequest(item.payloadMessage)
                commandResponse.commandResponseStatus = responseStatus
                commandResponse.commandResponseStatusDescription = responseStatusDescription
                commandResponse.gatewayID = gatewayID
                commandResponsePublisher.publishCommandResponse(deviceSerial, commandResponse.build())

                // Delete command request from local queue
                commandQueueSQLite.deleteQueueMessageItem(item.id)

                break
            }

        }

        // Also reached when the device has no queued commands at all, since the loop then never
        // runs.
        if (!commandPresent) throw IllegalArgumentException("Unable to find a command request with specified transactionID $transactionID")
    }

    /**
     *  Get command requests stored for a specified device
     *
     *  @param deviceSerial The device whose stored command requests are returned
     *
     *  @return list of stored command requests for the specified device
     *  */
    fun getStoredCommandByDeviceID(deviceSerial: String): List<CommandRequest> {

        // Each stored request goes through the validator, and the Consumer given to map adds
        // whatever value it receives. The list therefore holds only what the validator's result
        // passes on, in the queue's generated_timestamp order.
        val cmdList = ArrayList<CommandRequest>()
        commandQueueSQLite.getQueuedMessageItemByDeviceID(deviceSerial).forEach {
           commandValidator.validate(it.payloadMessage).map(Consumer { c -> cmdList.add(c) })
        }

        return cmdList
    }

    /**
     *  Call when connection is established with the device
     *
     *  @param deviceSerial The serial of the connected device
     *  */
    fun connectedToDevice(deviceSerial: String) {

        // The pool manager either reuses a cached connection or creates one, and connects it if it
        // is not already connected. The connection is then bound to the command service and
        // registered in mConnectionPool for addMessageToQueue.
        val connection = connectionPoolManager.provideConnection(deviceSerial)
        commandService.bindConnection(connection)
        mConnectionPool[deviceSerial] = connection
    }

    /**
     *  Call when connection with the device has been closed
     *
     *  @param deviceSerial The serial of the disconnected device
     *  */
    fun disconnectedFromDevice(deviceSerial: String) {

        // Only drops the local strong reference. The connection is not disconnected here and stays
        // in the pool manager while something else still references it.
        if (mConnectionPool.containsKey(deviceSerial)) {

            mConnectionPool.remove(deviceSerial)
            // Only requests a collection. With the weak-valued default pool, the connection just
            // dropped from the map may then leave that cache.
            System.gc()

            Log.i(TAG, "Removed connection for device: $deviceSerial")

        } else {
            Log.w(TAG, "Unable to find a connection for device: $deviceSerial")
        }
    }

    /**
     * Scans every queued payload of every device and returns the smallest timestamp. For example,
     * items at 500, 300 and 400 give 300. It returns null when the payload queue is empty.
     */
    fun getOldestMessage(): Long? {

        var deviceTimestamp: Long? = null
        // Search all queued messages for the oldest one
        payloadMessageQueue.getInstrumentWithQueuedMessageItem().forEach {
            payloadMessageQueue.getQueuedMessageItemByDeviceID(it).forEach { item ->

                // Keep the oldest timestamp
                deviceTimestamp?.let {
                    // After the first item sets deviceTimestamp, each later item keeps the lower
                    // of the two values.
                    deviceTimestamp = Math.min(it, item.timestamp)
                } ?: run {
                    deviceTimestamp = item.timestamp
                }
            }
        }

        return deviceTimestamp
    }

    /**
     *  Schedule periodic background work
     *
     * */
    private fun scheduleMessageDequeue() {

        // The worker receives the gateway ID through its input data under the key the worker class
        // defines.
        val inputMessage = Data.Builder().putString(GatewayInternalWorker.GatewayIDKey, gatewayID).build()

        // 15 minutes, the smallest repeat interval WorkManager allows for periodic work.
        val uploadWork = PeriodicWorkRequest.Builder(GatewayInternalWorker::class.java,PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
            .setConstraints(workerConstraints)
            .setInitialDelay(1L, TimeUnit.MINUTES)
            .setInputData(inputMessage)
            .addTag(WorkName)
            .build()

        // KEEP leaves an already-scheduled job with this name untouched, so a later build's
        // request, including its gatewayID input, is dropped while the first job exists.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WorkName, ExistingPeriodicWorkPolicy.KEEP, uploadWork)
    }

    companion object {

        class Builder {

            /**
             * Created on first use. The same instance, with HTML escaping off and the project's
             * exclusion strategy, goes to the default command queue, the default response
             * publisher and the gateway.
             */
            private val gsonInstance: Gson by lazy {
                GsonBuilder().disableHtmlEscaping()
                    .addSerializationExclusionStrategy(ExclusionStrategy())
                    .create()
            }

            /**
             * Every field may be left unset. build() requires only the context and the connection
             * factory and creates a default for each other field.
             */
            private var context: Context? = null
            private var connectionPoolManager: IConnectionPoolManager? = null
            private var commandResponsePublisher: ICommandResponsePublisher? = null
            private var dataSynchronizer: IDataSynchronizer? = null
            private var commandService: ICommandService? = null
            private var commandValidator: IValidator<CommandRequest, CommandResponseStatus>? = null
            private var industry4ConnectionFactory: IIndustry4ConnectionFactory? = null
            private var payloadMessageQueue: IMessageQueue<ByteArray>? = null
            private var commandMessageQueue: IMessageQueue<CommandRequest>? = null
            private var gatewayID: String? = null

            constructor()

            fun getContext(): Context? {
                return context
            }

            fun setContext(context: Context?) {
                this.context = context
            }

            fun getIndustry4ConnectionFactory(): IIndustry4ConnectionFactory? {
                return industry4ConnectionFactory
            }

            fun setIndustry4ConnectionFactory(industry4ConnectionFactory: IIndustry4ConnectionFactory?) {
                this.industry4ConnectionFactory = industry4ConnectionFactory
            }

            fun getConnectionPoolManager(): IConnectionPoolManager? {
                return connectionPoolManager
            }

            fun setConnectionPoolManager(connectionPoolManager: IConnectionPoolManager?) {
                this.connectionPoolManager = connectionPoolManager
            }

            fun getPayloadMessageQueue(): IMessageQueue<ByteArray>? {
                return payloadMessageQueue
            }

            fun setPayloadMessageQueue(payloadMessageQueue: IMessageQueue<ByteArray>?) {
                this.payloadMessageQueue = payloadMessageQueue
            }

            fun getCommandMessageQueue(): IMessageQueue<CommandRequest>? {
                return commandMessageQueue
            }

            fun setCommandMessageQueue(commandMessageQueue: IMessageQueue<CommandRequest>?) {
                this.commandMessageQueue = commandMessageQueue
            }

            fun getCommandResponsePublisher(): ICommandResponsePublisher? {
                return commandResponsePublisher
            }

            fun setCommandResponsePublisher(commandResponsePublisher: ICommandResponsePublisher?) {
                this.commandResponsePublisher = commandResponsePublisher
            }

            fun getDataSynchronizer(): IDataSynchronizer? {
                return dataSynchronizer
            }

            fun setDataSynchronizer(dataSynchronizer: IDataSynchronizer?) {
                this.dataSynchronizer = dataSynchronizer
            }

            fun getGatewayID(): String? {
                return gatewayID
            }

            fun setGatewayID(gatewayID: String?) {
                this.gatewayID = gatewayID
            }

            fun getCommandService(): ICommandService? {
                return commandService
            }

            fun setCommandService(commandService: ICommandService?) {
                this.commandService = commandService
            }

            fun getCommandValidator(): IValidator<CommandRequest, CommandResponseStatus>? {
                return commandValidator
            }

            fun setCommandValidator(commandValidator: IValidator<CommandRequest, CommandResponseStatus>?) {
                this.commandValidator = commandValidator
            }

            @Throws(IllegalArgumentException::class)
            fun build(): TexaIndustry4Gateway {

                if (context == null) {
                    throw IllegalArgumentException("Context cannot be null")
                }

                // The factory is required even when a connection pool manager was set, because
                // this check does not depend on it.
                if (industry4ConnectionFactory == null) {
                    throw IllegalArgumentException("Connection Pool manager cannot be null")
                }

                // Without an explicit ID, the gateway ID is derived from the Android device.
                if (gatewayID == null) {
                    gatewayID = TexaCloudUtils.getUniqueDeviceId(context!!)
                }

                // The default payload and command queues both open the app's database file under
                // SQLiteOpenHelperI4.DATABASE_NAME, so they share one database.
                if (payloadMessageQueue == null) {
                    // Generate default instance
                    payloadMessageQueue = PayloadQueueSQLite(context!!, context!!.getDatabasePath(SQLiteOpenHelperI4.DATABASE_NAME).absolutePath)
                }

                if (commandMessageQueue == null) {
                    // Generate default instance
                    commandMessageQueue = CommandQueueSQLite(context!!,context!!.getDatabasePath(SQLiteOpenHelperI4.DATABASE_NAME).absolutePath, gsonInstance)
                }

                // Initialize default value if any is missing
                if (dataSynchronizer == null) {
                    // The default synchronizer and default response publisher both work on the
                    // payload queue, so published command responses pass through the same queue as
                    // device data.
                    dataSynchronizer = DataSynchronizer(payloadMessageQueue!!)
                }

                if (commandResponsePublisher == null) {
                    commandResponsePublisher = CommandResponsePublisher(payloadMessageQueue!!,gsonInstance)
                }

                // Init command validator
                if (commandValidator == null) {
                    commandValidator = CommandValidator()
                }

                // Init command service
                if (commandService == null) {
                    // Runs after the validator, publisher and command queue defaults, because the
                    // service is built from all three.
                    commandService = CommandService(commandValidator!!, commandResponsePublisher!!, commandMessageQueue!!)
                }

                // Init connection pool
                if (connectionPoolManager == null) {
                    // The default pool binds each newly created connection to the command service,
                    // so this must come after the service exists.
                    connectionPoolManager = ConnectionPoolManager(industry4ConnectionFactory!!, commandService!!)
                }

                if (commandResponsePublisher != null &&
                    connectionPoolManager != null &&
                    dataSynchronizer != null) {
                    // The publisher is created before the pool manager, which indirectly depends
                    // on it through the command service. So the publisher receives the pool
                    // manager and synchronizer through setters here instead of through its
                    // constructor.
                    commandResponsePublisher!!.setConnectionPoolManager(connectionPoolManager!!)
                    commandResponsePublisher!!.setMessageSynchronizer(dataSynchronizer!!)
                }

                // Every field is non-null by this point, either set by the caller or filled in
                // above, so these assertions do not throw.
                return TexaIndustry4Gateway(context!!, connectionPoolManager!!, payloadMessageQueue!!,
                    commandMessageQueue!!, dataSynchronizer!!, commandResponsePublisher!!,
                    commandService!!,commandValidator!!, gatewayID!!, gsonInstance)
            }
        }
    }

}
