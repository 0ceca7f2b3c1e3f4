/*
 * Converts stored laser examiner reports into gateway payload messages, forwards laser connection
 * changes, and polls the gateway for stored commands for one device. A report's wear entries
 * become measure objects, which are wrapped with vehicle and procedure data in a device payload
 * and queued under the report's device SSID. Command polling owns a single subscription in
 * commandDisposable. Each minute it answers unsupported commands directly and hands the others to
 * commandReceivedSubject, whose subscribers later reply through addCommandResponse.
 * beginCommandProcessing must run before any command is read, and endCommandProcessing stops the
 * polling.
 */
package com.velnelin.laserexaminer.industry4.manager

import android.util.Log
import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway
import com.velnelin.cloud.industry4.models.base.DevicePayloadMessage
import com.velnelin.cloud.industry4.models.commands.CommandRequest
import com.velnelin.cloud.industry4.models.devices.laserExaminer.LaserExaminerMeasureData
import com.velnelin.cloud.industry4.models.devices.laserExaminer.LaserExaminerPayloadMessage
import com.velnelin.cloud.industry4.models.devices.laserExaminer.LaserExaminerVehicleInfo
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerMasterType
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerMeasureResult
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerProcedureType
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerTirePosition
import com.velnelin.cloud.industry4.models.enums.CommandResponseStatus
import com.velnelin.cloud.industry4.models.enums.CommandType
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcher
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProvider
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * The [Industry4Manager] interface exposes the methods to access the laser examiner Industry 4 support gateway.
 * @property gateway the gateway to access the industry 4 technology.
 * @property laserConnectionWatcher the listener to be inform about the laser connection.
 * @property deviceInfoProvider in charge to collect the device info.
 * @property gatewayIDProvider in charge to collect the device Unique ID.
 */
class Industry4ManagerImpl constructor(private val gateway: TexaIndustry4Gateway,
                                       private val laserConnectionWatcher: LaserExaminerConnectionWatcher,
                                       private val deviceInfoProvider: DeviceInfoProvider,
                                       private val gatewayIDProvider: GatewayIDProvider) : Industry4Manager {

    companion object {
        /**
         * Tag built from the simple class name, shared by every log call here.
         */
        private val TAG: String = Industry4ManagerImpl::class.java.simpleName
    }

    /**
     * The disposable object used to dispose the command digester mechanism.
     */
    private var commandDisposable: Disposable? = null

    /**
     * A subject notified when a new [CommandRequest] is received.
     */
    private val commandReceivedSubject: PublishSubject<CommandRequest> = PublishSubject.create()

    /**
     * Informs the gateway about a connection status change by a Laser Examiner device.
     * @param laserSerial the serial number of the laser examiner.
     * @param isConnected true if the connection is active, false otherwise.
     */
    override fun onConnectionStatusChanged(laserSerial: String, isConnected: Boolean) {
        // The serial is mapped through LEDeviceFilter first; when that yields null the change is
        // dropped and the watcher hears nothing.
        var laserSsid = LEDeviceFilter.getDeviceName(laserSerial)
        if (laserSsid != null)
            laserConnectionWatcher.onConnectionStatusChanged(laserSsid, isConnected)
    }

    /**
     * Informs the gateway about a message to be sent to the cloud.
     * @param completeReport The [CompleteReport] object that contains all the information about the report.
     * @param firmwareVersion The [FirmwareVersion] of the laser examiner to be sent to the cloud
     */
    override fun syncReport(completeReport: CompleteReport, firmwareVersion: FirmwareVersion?) {

        // Reports without a device SSID are only logged, because the SSID is both the payload's
        // device serial and the key the message is queued under.
        if (completeReport.report.deviceSSID != null) {

            val report = completeReport.report

            // Outer envelope carrying device identity, gateway ID and firmware; the laser-specific
            // payload is attached to it further down as data.
            val b = DevicePayloadMessage.Companion.Builder()
            b.deviceSerialNumber = report.deviceSSID
            b.deviceInfo = deviceInfoProvider.provideDeviceInfo()
            b.gatewayID = gatewayIDProvider.provideGatewayID()

            b.firmwareVersion = firmwareVersion.toString()

            // All three limits are read once here, and each measure then picks exactly one of
            // them.
            val frontDiscLimit = report.frontDiscLimit
            val backDiscLimit = report.rearDiscLimit
            val tyresLimit = report.tireLimit

            val builder = LaserExaminerPayloadMessage.Companion.Builder()

            val wears = completeReport.wearData

            try {
                for (wear in wears) {

                    val type = wear.reportWear.type
                    val position = wear.reportWear.position

                    val dataBuilder = LaserExaminerMeasureData.Companion.Builder()

                    dataBuilder.tyrePosition = getLaserExaminerPosition(wear.reportWear.position)
                    dataBuilder.masterType = getLaserExaminerMasterType(type)
                    // Tyre measures always take the tyre limit, whatever their position; disc
                    // measures choose by axle, so a DISC wear at REAR_LEFT has isFront false and
                    // gets rearDiscLimit.
                    dataBuilder.limit =
                            if (type == WearType.TYRE) tyresLimit
                            else if (position.isFront) frontDiscLimit else backDiscLimit
                    dataBuilder.result = getLaserExaminerResult(wear.reportWear.status)
                    // The wear value is narrowed to Float, and the timestamp is the measure date
                    // in epoch milliseconds.
                    dataBuilder.value = wear.reportWear.wear.toFloat()
                    dataBuilder.timestamp = wear.reportWear.date.time

                    // Measures are added in wearData order; an empty list still produces and
                    // queues a payload with no measures.
                    builder.addMeasure(dataBuilder.build())
                }
                // A missing mileage stays null in the vehicle info rather than becoming zero.
                val km = report.km
                val vehicleInfo = LaserExaminerVehicleInfo(report.licencePlate, report.carMaker, report.carModel,
                        km?.toLong())

                builder.startDate = report.startDate.time
                builder.endDate = report.endDate.time
                builder.procedureType = getLaserExaminerProcedureType(report.wearProcedureType)
                builder.vehicleInfo = vehicleInfo

                b.data = builder.build()

                // The non-null assertion relies on the SSID check at the start of the method.
                gateway.addMessageToQueue(report.deviceSSID!!, b.build())

                Log.i(TAG, "Report sent to queue")

            } catch (e: Exception) {
                // Any exception from the mappings, builders or queueing is caught here, so nothing
                // is queued for this report and the caller is not told.
                e.printStackTrace()
                Log.e(TAG, "Error while deserializing laser examiner report") //NON-NLS
            }
        } else {
            Log.e(TAG, "The device SSID is not set on report") //NON-NLS
        }
    }

    /**
     * Starts the command processing for the given device.
     * @param laserSerial the serial number of the laser.
     */
    override fun beginCommandProcessing(laserSerial: String) {

        // Disposing first keeps at most one polling subscription alive, so a second call with
        // another serial switches polling to that device.
        endCommandProcessing() // try dispose previously started disposables

        // interval emits its first tick only after one minute, not at once; observeOn moves the
        // handler onto io threads. An exception thrown inside the handler reaches the error
        // callback and ends the subscription, so polling stays stopped until
        // beginCommandProcessing is called again.
        commandDisposable = Observable.interval(1, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ _ ->
                    Log.v(TAG, "Dequeuing Industry 4 command")
                    // All commands stored for this serial are fetched on every tick and each gets
                    // exactly one branch below.
                    val commands = gateway.getStoredCommandByDeviceID(laserSerial)

                    for (command in commands) {
                        Log.v(TAG, "Received command " + command + ". timestamp=" +
                                command.commandTimestamp + ", timeToLive=" + command.timeToLiveInSeconds)
                        when (command.commandType) {
                            // Undefined and CheckDatabaseUpdate are answered at once with
                            // NotExecuted and never reach subscribers; only the message text
                            // differs between them.
                            CommandType.Undefined -> {
                                gateway.addCommandResponse(laserSerial,
                                        command.transactionID,
                                        CommandResponseStatus.NotExecuted,
                                        "Command Unknown")
                            }
                            CommandType.CheckDatabaseUpdate -> {
                                gateway.addCommandResponse(laserSerial,
                                        command.transactionID,
                                        CommandResponseStatus.NotExecuted,
                                        "Command Not supported")
                            }
                            // These commands are forwarded to current subscribers, which must send
                            // their response through addCommandResponse. When nobody is subscribed
                            // they get an immediate NotExecuted response instead.
                            CommandType.CheckFirmwareUpdate,
                            CommandType.DateTimeSync,
                            CommandType.CheckDeviceState -> {
                                // A PublishSubject keeps nothing for later subscribers, so without
                                // this check a forwarded command would be lost and never answered.
                                if (commandReceivedSubject.hasObservers()) {
                                    // Emission runs on the io polling thread, so subscribers
                                    // receive the command on that thread unless they switch
                                    // schedulers.
                                    commandReceivedSubject.onNext(command)
                                } else {
                                    gateway.addCommandResponse(laserSerial,
                                            command.transactionID,
                                            CommandResponseStatus.NotExecuted,
                                            "Command Not supported")
                                }
                            }
                        }
                    }
                },
                        { error -> Log.e(TAG, "Error while observing Industry 4 commands", error) })
    }

    /**
     * Adds a command response for the given device id.
     */
    override fun addCommandResponse(deviceId: String, transactionID: String, success: Boolean, message: String) {
        // The boolean maps only to Executed or NotExecuted, the same two statuses the polling loop
        // uses for its own replies.
        val status = if (success) CommandResponseStatus.Executed else CommandResponseStatus.NotExecuted
        Log.v(TAG, "Send command response: deviceId=" + deviceId + ", transactionID" + transactionID +
                ", status=" + status + ", message=" + message)
        gateway.addCommandResponse(deviceId, transactionID, status, message)
    }

    /**
     * Ends the command processing.
     */
    override fun endCommandProcessing() {
        // After dispose the reference is kept, so repeated calls, or calls before processing was
        // ever started, do nothing.
        if (commandDisposable != null && !commandDisposable!!.isDisposed) {
            commandDisposable!!.dispose()
        }
    }

    /**
     * Each mapper is a when expression over an enum, so Kotlin requires every constant to be
     * covered; adding a constant to the source enum stops compilation here until it is mapped.
     */
    private fun getLaserExaminerPosition(position: WearPosition): LaserExaminerTirePosition {
        return when (position) {
            WearPosition.FRONT_LEFT -> LaserExaminerTirePosition.FrontLeft
            WearPosition.FRONT_RIGHT -> LaserExaminerTirePosition.FrontRight
            WearPosition.REAR_LEFT -> LaserExaminerTirePosition.RearLeft
            WearPosition.REAR_RIGHT -> LaserExaminerTirePosition.RearRight
        }
    }

    /**
     * DISC maps to Disk and TYRE to Tire, which also drives the limit choice in syncReport.
     */
    private fun getLaserExaminerMasterType(wearType: WearType): LaserExaminerMasterType {
        return when (wearType) {
            WearType.DISC -> LaserExaminerMasterType.Disk
            WearType.TYRE -> LaserExaminerMasterType.Tire
        }
    }

    /**
     * The three wear statuses map one to one, with DANGER reported as Bad.
     */
    private fun getLaserExaminerResult(status: FinalWearResponse.Status): LaserExaminerMeasureResult {
        return when (status) {
            FinalWearResponse.Status.OK -> LaserExaminerMeasureResult.Good
            FinalWearResponse.Status.WARNING -> LaserExaminerMeasureResult.Warning
            FinalWearResponse.Status.DANGER -> LaserExaminerMeasureResult.Bad
        }
    }

    /**
     * DISC_BRAKE maps to Disk and TYRE_TREAD to Tire; FAST_CHECK keeps its own procedure type.
     */
    private fun getLaserExaminerProcedureType(procedureType: WearProcedureType): LaserExaminerProcedureType {
        return when (procedureType) {
            WearProcedureType.FAST_CHECK -> LaserExaminerProcedureType.FastCheck
            WearProcedureType.DISC_BRAKE -> LaserExaminerProcedureType.Disk
            WearProcedureType.TYRE_TREAD -> LaserExaminerProcedureType.Tire
        }
    }
}
