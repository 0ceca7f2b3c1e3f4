/*
 * Runs one wear-measurement session for the device whose filtered name equals deviceName. In the
 * background it loads that device's iteration counts, angle range, start position, direction and
 * clamped wear limits from the local database. It reacts to communication status changes to
 * request Bluetooth, scan, connect or reconnect, and binds WearProcedureService, which runs the
 * procedure over the Bluetooth socket. Events from the shared LaserExaminerRx subjects are mapped
 * into wearProcedureStatus and re-emitted on this class's own subjects, and per-iteration results
 * collect in wearEstimated or singleEstimation until the last iteration asks the service for a
 * final wear. Most service calls are made only while mBound is true, and the collected results end
 * up in a Report that is saved through ReportRepository and synced through Industry4Manager.
 */
package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.velnelin.carelib.communication.Communication
import com.velnelin.carelib.communication.CommunicationStatus
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.carelib.core.CareLibException
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.db.report.CompleteReport
import com.velnelin.laserexaminer.db.report.Report
import com.velnelin.laserexaminer.db.report.ReportRepository
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.model.WearData
import com.velnelin.laserexaminer.model.WearEstimate
import com.velnelin.laserexaminer.model.WearEstimateReference
import com.velnelin.laserexaminer.model.WearProcedureStatusEnum
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.BatteryEvent
import com.velnelin.laserexaminer.rx.Irrelevant
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.rx.SetupWearProcedureEnum
import com.velnelin.laserexaminer.rx.WearEstimationEvent
import com.velnelin.laserexaminer.rx.WearEstimationEventEnum
import com.velnelin.laserexaminer.utils.LEDeviceFilter
import com.velnelin.laserexaminer.utils.ReportPDF
import com.velnelin.laserexaminer.utils.WearUtils
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Open so subclasses can override onDeviceFound and onCommunicationStatusChanged. Callers drive it
 * through those methods and the public start, restart and exit methods, and get results back
 * through delegate and the PublishSubjects below.
 */
open class WearProcedureViewModel(
    application: LEApplication,
    open val deviceName: String,
    internal val delegate: WearProcedureViewModelDelegate,
    val wearProcedureType: WearProcedureType,
    private val industry4Manager: Industry4Manager,
    internal val laserExaminerRx: LaserExaminerRx,
    private val communication: Communication,
    internal val httpTexaService: HttpTexaService
) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag for every Log call in this class.
         */
        var TAG: String = WearProcedureViewModel::class.java.simpleName
    }

    /**
     * Set once in init, when the view model is created, and copied into each Report by
     * createReport.
     */
    private val startDate: Date
    /**
     * Assigned only when laserExaminerRx.procedureWearCompletedSubject emits. createReport reads
     * it, so a report can only be built after that event; reading a lateinit property before it is
     * assigned throws.
     */
    private lateinit var endDate: Date

    /**
     * Loaded from CompanyRepository in the init coroutine. It stays null until that coroutine
     * finishes, or when getCurrentCompany returns null.
     */
    private var company: Company? = null

    /**
     * Read from the database and refreshed from the service when setup reports COMPLETED
     * (updateFirmwareVersion). It is passed to syncReport with each saved report.
     */
    internal var deviceFirmwareVersion: FirmwareVersion? = null

    /**
     * True from onServiceConnected until onServiceDisconnected or stopService. Calls into the
     * lateinit wearProcedureService are guarded by this flag.
     */
    private var mBound: Boolean = false
    /**
     * Set from the LocalBinder in onServiceConnected. Reading it before the first bind throws, so
     * callers check mBound first.
     */
    protected lateinit var wearProcedureService: WearProcedureService

    /**
     * Iteration index taken from the last READY event, or 0 when that event carries none. The
     * restart methods put it into the error events they build.
     */
    var currentIteration: Int = 0
        private set

    /**
     * Re-emits laserExaminerRx battery events on the main thread. deviceBattery keeps the latest
     * one for readers that subscribe later.
     */
    val batterySubject: PublishSubject<BatteryEvent> = PublishSubject.create()
    var deviceBattery: BatteryEvent? = null
        private set

    private var remainingSecondsDisposable: Disposable? = null
    /**
     * Main-thread relay of laserExaminerRx.remainingSecondsSubject.
     */
    val remainingSecondsSubject: PublishSubject<Int> = PublishSubject.create()

    /**
     * Relays each setup event after wearProcedureStatus has been updated for it. restartSetup also
     * pushes BLUETOOTH_ERROR here when it refuses to restart.
     */
    val setupWearProcedureSubject: PublishSubject<SetupWearProcedureEnum> = PublishSubject.create()
    /**
     * Relays the procedure events that pass the exit filter, plus BLUETOOTH_ERROR or NETWORK_ERROR
     * events built here when a restart fails.
     */
    val wearEstimationEventSubject: PublishSubject<WearEstimationEvent> = PublishSubject.create()
    /**
     * Emits wearProcedureType when the procedure completes, and also when a single estimation is
     * stopped.
     */
    val procedureWearCompletedSubject: PublishSubject<WearProcedureType> = PublishSubject.create()
    val changeToTyreSubject: PublishSubject<Irrelevant> = PublishSubject.create()

    /**
     * Procedure state machine, moved by setup events, procedure events, completion and the start
     * and restart methods. OFF means nothing has started yet, and it is the condition that lets
     * the IDLE and CONNECTED handlers start communication or setup.
     */
    var wearProcedureStatus: WearProcedureStatusEnum = WearProcedureStatusEnum.OFF
        internal set
    /**
     * Results keyed by wear type and position, in insertion order. Each value collects one
     * WearData per iteration, and saveReport stores the whole map.
     */
    var wearEstimated: LinkedHashMap<WearEstimateReference, WearEstimate> = LinkedHashMap()
        protected set
        
    /**
     * Free-text notes per reference. saveReport stores a copy of this map.
     */
    var notes: HashMap<WearEstimateReference, String> = HashMap()

    val wearEstimatedLiveData: MutableLiveData<Pair<WearEstimateReference, WearEstimate?>> =
        MutableLiveData()

    /**
     * Collects results while one already-measured reference is being measured again, so that
     * reference's entry in wearEstimated is left untouched. It is replaced with an empty
     * WearEstimate on each request and on stop.
     */
    internal var singleEstimation: WearEstimate = WearEstimate()

    /**
     * Overwritten from the stored device in init. The last disc result has index diskIterations -
     * 1; for example, 3 iterations finish on index 2.
     */
    var diskIterations: Int = 1
    /**
     * Same role as diskIterations for tyres; subscribeToWearEstimated picks one of the two by the
     * result's WearType.
     */
    var tyreIterations: Int = 1

    /**
     * Set to false at the first photo event and never set back to true in this class, so procedure
     * settings are locked once photos have started.
     */
    var canChangeProcedureSettings: Boolean = true
        private set

    /**
     * The limits start at the WearUtils defaults and are replaced in init by the device's clamped
     * limits. getThreshold picks one of them for each final-wear call, and createReport stores all
     * three.
     */
    private var frontDiscThreshold: Float = WearUtils.DEFAULT_FRONT_DISC_WEAR_LIMIT
    private var rearDiscThreshold: Float = WearUtils.DEFAULT_REAR_DISC_WEAR_LIMIT
    private var tireThreshold: Float = WearUtils.DEFAULT_TYRE_WEAR_LIMIT

    /**
     * Stays -1 unless a stored device supplies a value; it is copied to the service's angleRange.
     */
    private var angleRange: Int = -1
    /**
     * Together with isClockWise, this is passed to the service's setPositionOrder during setup.
     */
    private var startPosition: WearPosition = WearPosition.FRONT_LEFT

    /**
     * Toggled by changeOrientation, in the same step as the service's orientation.
     */
    var isClockWise: Boolean = true
        private set
    /**
     * Holds the last value passed to enableRearBrakes while the service was bound.
     */
    var rearBrakesEnabled: Boolean = true
        private set

    /**
     * One disposable per subscription to laserExaminerRx. A non-null value makes four of the
     * subscribe methods return early, and disposeObservers disposes each one and sets it back to
     * null.
     */
    private var setupWearDisposable: Disposable? = null
    private var networkConnectionDisposable: Disposable? = null
    private var wearProcedureEventDisposable: Disposable? = null
    private var singleWearEstimatedDisposable: Disposable? = null
    private var wearEstimatedDisposable: Disposable? = null
    private var wearProcedureCompleteDisposable: Disposable? = null
    private var changeToTyreDisposable: Disposable? = null
    private var batteryDisposable: Disposable? = null

    /**
     * Built in init. On connect it stores the service and configures it through
     * setupWearProcedureService.
     */
    private val serviceConnection: ServiceConnection

    /**
     * Set by exitWearProcedure. From then on only PROCEDURE_STOPPED passes the event filter, and
     * reaching IDLE or NO_MEDIUM_ACTIVE reports the exit as completed to the delegate.
     */
    var exitProcedure: Boolean = false
        private set

    /**
     * Written only by onNetworkStatusChange.
     */
    var isNetworkConnected = false
        protected set

    /**
     * The type and position being measured. It is set from READY events or by
     * requestSingleWearEstimation, and cleared when a single estimation ends; getFinalWear and the
     * locally built error events read it.
     */
    var currentWearEstimateReference: WearEstimateReference? = null
        internal set

    /**
     * True while a single re-estimation is pending or running. Results then go to
     * singleEstimation, and failing connection events stop the estimation instead of waiting.
     */
    var singleEstimationRequested = false
        internal set

    /**
     * Last status handled by onCommunicationStatusChanged. A repeated status is ignored, and the
     * previous value decides whether IDLE or NO_MEDIUM_ACTIVE start communication.
     */
    protected var currentCommunicationStatus: CommunicationStatus? = null
    /**
     * Fires 30 seconds after a scan starts, to retry when nothing was found, and most status
     * changes cancel it. A cancelled Timer cannot accept new tasks, so startScanTimer creates a
     * fresh one each time.
     */
    private var noDeviceFoundTimer: Timer = Timer()
    /**
     * Caps how long exitWearProcedure waits for PROCEDURE_STOPPED before disconnecting anyway.
     * That event cancels it and replaces it with a new Timer.
     */
    private var forceDisconnectTimer: Timer = Timer()

    /**
     * Set and cleared only through setReportDownloadDelegate and removeReportDownloadDelegate.
     */
    internal var reportDownloadDelegate: ReportPDF.DownloadPDFDelegate? = null

    /**
     * The last report built by createReport.
     */
    var newReport: Report? = null
        private set

    /**
     * Starts the database load in a coroutine, then subscribes to the event subjects and builds
     * the service connection without waiting for it. Any code that runs before the load finishes
     * sees the default iterations and limits.
     */
    init {
        Log.d(TAG, "onCreated")

        startDate = Date()
        val localDB = LeDB.getInstance(application)

        // The database reads run on Dispatchers.IO, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val leDeviceRepository = LEDeviceRepository.getInstance(localDB.leDeviceDao())
            val companyRepository = CompanyRepository.getInstance(localDB.companyDao())

            // Set when any limit had to be clamped, so the corrected record is written back once
            // after all three checks.
            var shouldUpdate = false
            // When no device is stored under this SSID, every setting and limit keeps its default
            // value.
            leDeviceRepository.getDeviceBySSID(deviceName)?.let { device ->
                diskIterations = device.discIterations
                tyreIterations = device.tyreIterations
                angleRange = device.angleRange
                startPosition = device.startPosition
                isClockWise = device.isClockwise

                // Clamp the stored limits into the allowed ranges
                if (device.frontDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Front disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.frontDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
                } else if (device.frontDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Front disc limit start value > MAX_DISC_WEAR_LIMIT! We set to MAX_DISC_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.frontDiscLimit =
                        WearUtils.MAX_DISC_WEAR_LIMIT
                }
                if (device.rearDiscLimit < WearUtils.MIN_DISC_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Rear disc limit start value < MIN_DISC_WEAR_LIMIT! We set to MIN_DISC_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.rearDiscLimit = WearUtils.MIN_DISC_WEAR_LIMIT
                } else if (device.rearDiscLimit > WearUtils.MAX_DISC_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Rear disc limit start value > MAX_DISC_WEAR_LIMIT! We set to MAX_DISC_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.rearDiscLimit =
                        WearUtils.MAX_DISC_WEAR_LIMIT
                }
                // Tyres are checked against their own MIN and MAX bounds, not the disc bounds.
                if (device.tyreLimit < WearUtils.MIN_TYRE_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Tyre limit start value < MIN_TYRE_WEAR_LIMIT! We set to MIN_TYRE_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.tyreLimit =
                        WearUtils.MIN_TYRE_WEAR_LIMIT
                } else if (device.tyreLimit > WearUtils.MAX_TYRE_WEAR_LIMIT) {
                    Log.d(
                        TAG,
                        "Tyre limit start value > MAX_TYRE_WEAR_LIMIT! We set to MAX_TYRE_WEAR_LIMIT"
                    )
                    shouldUpdate = true
                    device.tyreLimit =
                        WearUtils.MAX_TYRE_WEAR_LIMIT
                }

                // The thresholds take the values after clamping, so when a device is stored they
                // lie within the WearUtils bounds.
                frontDiscThreshold = device.frontDiscLimit
                rearDiscThreshold = device.rearDiscLimit
                tireThreshold = device.tyreLimit

                if (shouldUpdate) {
                    leDeviceRepository.updateDevice(device)
                }
            }

            // Read whether or not a device record was found.
            company = companyRepository.getCurrentCompany()
        }

        // Subscriptions start before the service exists; the handlers that call the service check
        // mBound first.
        subscribeToObservers()

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                Log.d(TAG, "onServiceConnected")
                // mBound must be true before setupWearProcedureService runs. Otherwise that method
                // would not configure the service and would call createService again.
                mBound = true
                val binder = service as WearProcedureService.LocalBinder
                wearProcedureService = binder.service
                setupWearProcedureService()
            }

            // Only clears the flag. wearProcedureService still holds its last reference, but the
            // guarded calls skip it.
            override fun onServiceDisconnected(arg0: ComponentName) {
                Log.d(TAG, "onServiceDisconnected")
                mBound = false
            }
        }
    }

    /**
     * Subscriptions are disposed first, so no event handler runs while the service is unbound.
     * Then both timers are cancelled.
     */
    override fun onCleared() {
        Log.d(TAG, "onCleared")

        disposeObservers()
        stopService()
        noDeviceFoundTimer.cancel()
        forceDisconnectTimer.cancel()

        super.onCleared()
    }

    /**
     * Acts on the cached status only. With no Bluetooth it asks the delegate to turn it on; when
     * idle it reconnects to the known device matching deviceName, or asks for a scan when the list
     * is empty or lacks that device. Any other status does nothing.
     */
    private fun startLECommunication() {
        when (currentCommunicationStatus) {
            CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                Log.d(TAG, "Ask to turn on bluetooth")
                delegate.onRequestBluetoothOn()
            }
            CommunicationStatus.IDLE -> {
                if (communication.knownDevices.isNotEmpty()) {
                    try {
                        communication.knownDevices.also { devices ->
                            devices.firstOrNull { device -> isSelectedDevice(device) }
                                ?.let {
                                    Log.d(TAG, "Try to connect to device $deviceName")
                                    communication.reconnectToDevices(listOf(it))
                                } ?: run {
                                Log.d(TAG, "The known device list does not contain this device. Maybe it's an old one. So scan devices")
                                delegate.onRequestScanOn()
                            }
                        }
                    } catch (e: CareLibException) {
                        Log.e(TAG, e.localizedMessage ?: "")
                    }
                } else {
                    Log.e(TAG, "The known device list is empty!")
                    delegate.onRequestScanOn()
                }

            }
            else -> {
            }
        }
    }

    /**
     * Returns true when the result was handled. A grant starts a scan (only if communication is
     * still idle) together with the 30-second timer; a refusal stops a pending single estimation.
     * A refusal with no single estimation returns false, leaving the caller to handle it.
     */
    fun onScanPermissionAcquired(granted: Boolean): Boolean {
        if (granted) {
            if (communication.status == CommunicationStatus.IDLE) {
                Log.d(TAG, "Start device scan")
                communication.startScan()
                startScanTimer()
            } else {
                Log.d(
                    TAG,
                    "The communication is no more idle. So scanning could not start"
                )
            }
            return true
        } else if (singleEstimationRequested) {
            stopSingleWearEstimation()
            return true
        }

        return false
    }

    private fun startScanTimer() {
        Log.d(TAG, "Start the noDeviceFoundTimer")
        // A fresh Timer is needed because stopScan and the status handlers cancel the previous
        // one.
        noDeviceFoundTimer = Timer()
        noDeviceFoundTimer.schedule(object : TimerTask() {
            override fun run() {
                // Retries only if the scan is still running and has found nothing after 30
                // seconds: it stops the scan, pauses for one second, then asks the delegate to
                // start scanning again.
                if (communication.devices.isEmpty() && communication.status == CommunicationStatus.SCANNING) {
                    Log.d(
                        TAG,
                        "No device found. Wait 5 seconds before trying to restart scanning"
                    )
                    try {
                        communication.stopScan()
                        // The task runs on the Timer's own thread, so this pause does not block
                        // the main thread.
                        Thread.sleep(1000.toLong())
                        delegate.onRequestScanOn()
                    } catch (e: Exception) {
                        Log.e(TAG, e.localizedMessage ?: "")
                    }
                }
            }
        }, 30000)
    }

    /**
     * Compares the device's name, as returned by LEDeviceFilter.getDeviceName, with deviceName.
     * Only a match found while scanning stops the scan and connects; a device with a null name is
     * ignored.
     */
    open fun onDeviceFound(deviceInfo: DeviceInfo) {
        val name = deviceInfo.name
        Log.d(TAG, "Device found: $name")
        if (name != null && LEDeviceFilter.getDeviceName(name) == deviceName) {
            Log.d(TAG, "Selected device found")
            try {
                if (communication.status == CommunicationStatus.SCANNING) {
                    // The scan is stopped before connecting, and stopScan also cancels the
                    // no-device timer.
                    stopScan()
                    communication.connect(deviceInfo)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage ?: "")
            }
        }
    }

    private fun stopScan() {
        try {
            if (communication.status == CommunicationStatus.SCANNING) {
                communication.stopScan()
            }
            // Cancelled even when no scan was running, so a pending retry cannot fire later.
            noDeviceFoundTimer.cancel()
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage ?: "")
        }
    }

    /**
     * While the service is taking photos or measuring, this asks it to stop and waits for
     * PROCEDURE_STOPPED, whose handler calls stopConnection. The 5-second timer disconnects anyway
     * if that event never arrives. In every other case the connection is torn down at once.
     */
    fun exitWearProcedure() {
        exitProcedure = true
        if (mBound && (wearProcedureStatus == WearProcedureStatusEnum.WEAR_IN_PROGRESS || wearProcedureStatus == WearProcedureStatusEnum.PHOTO_WAIT)) {
            // Scheduled before stopWearProcedure, so a PROCEDURE_STOPPED that arrives quickly
            // finds a task to cancel.
            forceDisconnectTimer.schedule(object : TimerTask() {
                override fun run() {
                    Log.w(
                        TAG,
                        "Not received procedure stopped after timeout. Disconnect anyway"
                    )
                    stopConnection()
                }
            }, 5000)
            wearProcedureService.stopWearProcedure()
            return
        }
        stopConnection()
    }

    /**
     * Takes one teardown step chosen by the live status. Exit completion is reported only from
     * IDLE or NO_MEDIUM_ACTIVE, either here or later in onCommunicationStatusChanged, and
     * exceptions from the communication layer are only logged.
     */
    private fun stopConnection() {
        try {
            when (communication.status) {
                CommunicationStatus.CONNECTED -> {
                    Log.d(TAG, "Disconnect the device before communication stop")
                    communication.disconnect()
                }
                CommunicationStatus.RECONNECTING,
                CommunicationStatus.CONNECTING -> {
                    Log.d(TAG, "Stop communication connection")
                    communication.stopReconnect()
                }
                CommunicationStatus.SCANNING -> {
                    Log.d(TAG, "Stop scanning")
                    stopScan()
                }
                CommunicationStatus.IDLE -> {
                    if (exitProcedure) {
                        delegate.onExitWearProcedureCompleted()
                    }
                }
                CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                    if (exitProcedure) {
                        delegate.onExitWearProcedureCompleted()
                    }
                }
                else -> {
                    Log.d(TAG, "Cannot stop communication")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage ?: "")
        }
    }

    /**
     * Called from init, before the service is bound.
     */
    private fun subscribeToObservers() {
        subscribeToSetupWearEvents()
        subscribeToWearProcedureEvents()
        subscribeToWearEstimated()
        subscribeToWearProcedureCompleted()
        subscribeToChangeTyre()
        subscribeToBattery()
        subscribeToRemainingSeconds()
    }

    /**
     * Disposes each subscription and sets its field to null, so the guarded subscribe methods
     * could subscribe again.
     */
    protected fun disposeObservers() {
        setupWearDisposable?.dispose()
        setupWearDisposable = null

        networkConnectionDisposable?.dispose()
        networkConnectionDisposable = null

        wearProcedureEventDisposable?.dispose()
        wearProcedureEventDisposable = null

        singleWearEstimatedDisposable?.dispose()
        singleWearEstimatedDisposable = null

        wearEstimatedDisposable?.dispose()
        wearEstimatedDisposable = null

        wearProcedureCompleteDisposable?.dispose()
        wearProcedureCompleteDisposable = null

        changeToTyreDisposable?.dispose()
        changeToTyreDisposable = null

        batteryDisposable?.dispose()
        batteryDisposable = null

        remainingSecondsDisposable?.dispose()
        remainingSecondsDisposable = null
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, which creates the service if
     * needed. The connection callback then sets mBound and configures the service.
     */
    private fun createService() {
        val intent = Intent(getApplication(), WearProcedureService::class.java)
        getApplication<LEApplication>().bindService(
            intent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Unbinds only when bound, because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    protected fun stopService() {
        if (mBound) {
            getApplication<LEApplication>().unbindService(serviceConnection)
            mBound = false
        }
    }

    // il permesso al bluetooth non è stato concesso
    fun onBluetoothPermissionError(): Boolean {
        // Returns true only when a pending single estimation was found and stopped.
        if (singleEstimationRequested) {
            stopSingleWearEstimation()
            return true
        }
        return false
    }

    /**
     * Central connection handler. Each branch cancels the scan timer where relevant, records the
     * status (for several statuses only when the event concerns deviceName) and drives the next
     * step, such as configuring the service on connect or starting communication once idle.
     */
    open fun onCommunicationStatusChanged(
        communicationStatus: CommunicationStatus,
        deviceInfo: DeviceInfo?
    ) {
        // A repeated status is dropped; for example, a second CONNECTED event for the selected
        // device does not configure the service again.
        if (currentCommunicationStatus == communicationStatus) {
            // Nothing to do
            return
        }

        when (communicationStatus) {
            CommunicationStatus.CONNECTING -> {
                noDeviceFoundTimer.cancel()
                currentCommunicationStatus = communicationStatus
                Log.d(TAG, "Communication -> Connecting to device ${deviceInfo?.name.orEmpty()}")
            }
            CommunicationStatus.CONNECTED -> {
                Log.d(TAG, "Communication -> Connected to device ${deviceInfo?.name.orEmpty()}")

                deviceInfo?.let { info ->
                    if (isSelectedDevice(info)) {
                        currentCommunicationStatus = communicationStatus
                        noDeviceFoundTimer.cancel()
                        deviceInfo.name?.let {
                            industry4Manager.onConnectionStatusChanged(
                                it,
                                true
                            )
                        }
                        industry4Manager.beginCommandProcessing(deviceName)

                        // Gives the new socket to the service, so an ongoing procedure continues
                        // over the current link.
                        if (mBound) {
                            wearProcedureService.setBluetoothSocket(communication.remote as BluetoothSocket)
                        }

                        // A pending single estimation starts as soon as the link is up. Otherwise
                        // a session that has not started yet is configured; any other status just
                        // keeps the new socket.
                        if (singleEstimationRequested) {
                            if (mBound && currentWearEstimateReference != null) {
                                wearProcedureService.executeSingleWearEstimation(
                                    currentWearEstimateReference!!.wearType,
                                    currentWearEstimateReference!!.position
                                )
                                wearProcedureStatus = WearProcedureStatusEnum.ON
                            }
                        } else if (wearProcedureStatus == WearProcedureStatusEnum.OFF) {
                            setupWearProcedureService()
                        }
                    } else {
                        // A connection to a different device is closed at once, and the cached
                        // status is left unchanged.
                        communication.disconnect()
                    }
                }
            }
            CommunicationStatus.CONNECTION_LOST -> {
                noDeviceFoundTimer.cancel()
                Log.d(TAG, "Communication -> Connection lost with device ${deviceInfo?.name.orEmpty()}")
                
                // The status is recorded only for the selected device. A single estimation is
                // stopped only if the link had been CONNECTED just before.
                if (deviceInfo != null && isSelectedDevice(deviceInfo)) {
                    val previousStatus = currentCommunicationStatus
                    currentCommunicationStatus = communicationStatus
                    
                    if (previousStatus == CommunicationStatus.CONNECTED && singleEstimationRequested) {
                        stopSingleWearEstimation()
                    }
                    
                    deviceInfo.name?.let { name ->
                        industry4Manager.onConnectionStatusChanged(name, false)
                    }
                    industry4Manager.endCommandProcessing()
                }
            }
            // Unlike CONNECTION_LOST, a failed connection stops a pending single estimation
            // whatever the previous status was.
            CommunicationStatus.CONNECTION_FAILED -> {
                noDeviceFoundTimer.cancel()
                Log.d(TAG, "Communication -> Connection failed with device ${deviceInfo?.name.orEmpty()}")
                
                if (deviceInfo != null && isSelectedDevice(deviceInfo)) {
                    currentCommunicationStatus = communicationStatus

                    if (singleEstimationRequested) {
                        stopSingleWearEstimation()
                    }
                }
            }
            // Recorded for any device, unlike the branches above. Industry4Manager is told only
            // when the selected device disconnects, and that requires a non-null name.
            CommunicationStatus.DISCONNECTED -> {
                currentCommunicationStatus = communicationStatus
                noDeviceFoundTimer.cancel()
                Log.d(TAG, "Communication -> Disconnected to device ${deviceInfo?.name.orEmpty()}")
                
                if (deviceInfo?.name != null && isSelectedDevice(deviceInfo)) {
                    industry4Manager.onConnectionStatusChanged(deviceName, false)
                    industry4Manager.endCommandProcessing()
                }
            }
            CommunicationStatus.DISCONNECTING -> {
                currentCommunicationStatus = communicationStatus
                noDeviceFoundTimer.cancel()
                Log.d(TAG, "Communication -> Disconnecting to device ${deviceInfo?.name.orEmpty()}")
            }
            // Exit completion is reported first. Then the previous status decides: coming from no
            // Bluetooth, from no status yet or from a disconnect, with the procedure OFF,
            // communication is started; coming from CONNECTED during a single estimation, that
            // estimation is stopped.
            CommunicationStatus.IDLE -> {
                Log.d(TAG, "Communication -> Idle")
                if (exitProcedure) {
                    delegate.onExitWearProcedureCompleted()
                }
                noDeviceFoundTimer.cancel()
                val previousStatus = currentCommunicationStatus
                currentCommunicationStatus = communicationStatus
                
                // For example, a first event IDLE with the status OFF has previousStatus null, so
                // startLECommunication reconnects or requests a scan.
                if (previousStatus == CommunicationStatus.NO_MEDIUM_ACTIVE || 
                    previousStatus == null || 
                    previousStatus == CommunicationStatus.DISCONNECTED) {
                    if (wearProcedureStatus == WearProcedureStatusEnum.OFF) {
                        startLECommunication()
                    }
                } else if (previousStatus == CommunicationStatus.CONNECTED && singleEstimationRequested) {
                    stopSingleWearEstimation()
                }
            }
            // Only the very first status (previous null) starts communication here, and
            // startLECommunication then asks for Bluetooth to be turned on.
            CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                noDeviceFoundTimer.cancel()
                Log.d(TAG, "Communication -> No medium active")
                
                if (exitProcedure) {
                    delegate.onExitWearProcedureCompleted()
                }
                
                val previousStatus = currentCommunicationStatus
                currentCommunicationStatus = communicationStatus
                
                if (previousStatus == null && wearProcedureStatus == WearProcedureStatusEnum.OFF) {
                    startLECommunication()
                } else if (previousStatus == CommunicationStatus.CONNECTED && singleEstimationRequested) {
                    stopSingleWearEstimation()
                }
            }
            // Not stored, so the next status is compared against the one before it.
            CommunicationStatus.NOT_SUPPORTED -> {
                Log.d(TAG, "Communication -> Not supported")
            }
            // Reconnection to any device other than the selected one is stopped; the status itself
            // is stored for every device.
            CommunicationStatus.RECONNECTING -> {
                noDeviceFoundTimer.cancel()
                currentCommunicationStatus = communicationStatus
                Log.d(TAG, "Communication -> Reconnecting to device ${deviceInfo?.name.orEmpty()}")
                
                if (deviceInfo != null && !isSelectedDevice(deviceInfo)) {
                    try {
                        communication.stopReconnect()
                    } catch (e: Exception) {
                        Log.e(TAG, e.localizedMessage.orEmpty())
                    }
                }
            }
            CommunicationStatus.SCANNING -> {
                currentCommunicationStatus = communicationStatus
                Log.d(TAG, "Communication -> Scanning")
            }
            CommunicationStatus.SCANNING_FINISHED -> {
                currentCommunicationStatus = communicationStatus
                Log.d(TAG, "Communication -> Scanning finished")
            }
            else -> {
                return
            }
        }
    }

    /**
     * Matches when the name returned by LEDeviceFilter.getDeviceName equals deviceName.
     */
    private fun isSelectedDevice(device: DeviceInfo): Boolean = LEDeviceFilter.getDeviceName(
        device.name
    ) == deviceName

    /**
     * Uses the live communication status and current device, not the cached status.
     */
    fun isConnectedToSelectedDevice(): Boolean =
        communication.status == CommunicationStatus.CONNECTED && LEDeviceFilter.getDeviceName(
            communication.currentDevice?.name
        ) == deviceName

    /**
     * True while the live status is CONNECTING or the cached status is RECONNECTING.
     */
    fun isConnectingToSelectedDevice(): Boolean =
        communication.status == CommunicationStatus.CONNECTING ||
                currentCommunicationStatus == CommunicationStatus.RECONNECTING

    /**
     * Reads the live status; stopSingleWearEstimation uses it to decide whether to stop a
     * reconnect.
     */
    private fun isReconnecting(): Boolean {
        return CommunicationStatus.RECONNECTING == communication.status
    }

    /**
     * Only records the flag; nothing in this class reacts to the change.
     */
    fun onNetworkStatusChange(networkConnectionOn: Boolean) {
        Log.d(TAG, "Network connection is on?: $networkConnectionOn")
        isNetworkConnected = networkConnectionOn
    }

    /**
     * Maps each setup step to a status and then forwards it. COMPLETED leaves the status unchanged
     * and refreshes the firmware version instead.
     */
    private fun subscribeToSetupWearEvents() {
        if (setupWearDisposable != null) {
            return
        }

        laserExaminerRx.setupWearProcedureSubject.subscribeBy(
            onError = { Log.e(TAG, it.localizedMessage ?: "") },
            onComplete = {},
            onNext = {
                when (it) {
                    SetupWearProcedureEnum.LOCKED -> wearProcedureStatus =
                        WearProcedureStatusEnum.SETUP_LOCKED
                    SetupWearProcedureEnum.STARTED -> wearProcedureStatus =
                        WearProcedureStatusEnum.SETUP_IN_PROGRESS
                    SetupWearProcedureEnum.USB_LINKED -> wearProcedureStatus =
                        WearProcedureStatusEnum.SETUP_LINKED
                    SetupWearProcedureEnum.NETWORK_ERROR -> wearProcedureStatus =
                        WearProcedureStatusEnum.SETUP_NETWORK_ERROR
                    SetupWearProcedureEnum.BLUETOOTH_ERROR -> wearProcedureStatus =
                        WearProcedureStatusEnum.SETUP_ERROR
                    SetupWearProcedureEnum.COMPLETED -> updateFirmwareVersion()
                }
                setupWearProcedureSubject.onNext(it)
            }
        ).also {
            setupWearDisposable = it
        }
    }

    /**
     * Reads the stored version, then, if bound, asks the service for the current one. The database
     * is updated only when the two differ, and a null from the service keeps the stored value.
     */
    private fun updateFirmwareVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            val db = LeDB.getInstance(getApplication<LEApplication>()).leDeviceDao()
            val repo = LEDeviceRepository.getInstance(db)

            deviceFirmwareVersion = repo.getFirmwareVersion(deviceName)

            if (!mBound) {
                return@launch
            }

            val newFirmwareVersion = wearProcedureService.getFirmwareVersion()

            newFirmwareVersion?.let {
                if (deviceFirmwareVersion != newFirmwareVersion) {
                    Log.d(
                        TAG,
                        "DB Update: the firmware version of $deviceName is $newFirmwareVersion"
                    )
                    deviceFirmwareVersion = newFirmwareVersion
                    repo.updateFirmwareVersion(deviceName, newFirmwareVersion)
                }
            }
        }
    }

    /**
     * Events are moved to the main thread. After exitWearProcedure only PROCEDURE_STOPPED passes,
     * so other events cannot change the status during the exit.
     */
    private fun subscribeToWearProcedureEvents() {
        if (wearProcedureEventDisposable != null) {
            return
        }

        laserExaminerRx.wearEstimationEventSubject
            .observeOn(AndroidSchedulers.mainThread())
            .filter { event ->
                !exitProcedure || event.event === WearEstimationEventEnum.PROCEDURE_STOPPED
            }
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = { event ->
                    when (event.event) {
                        // A READY that arrives after completion makes the service stop instead of
                        // starting another photo. Otherwise the reference and iteration come from
                        // the event, whose wearType and position must be non-null.
                        WearEstimationEventEnum.READY -> {
                            if (wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) {
                                if (mBound) wearProcedureService.stopWearProcedure()
                            } else {
                                wearProcedureStatus = WearProcedureStatusEnum.PHOTO_WAIT
                                currentWearEstimateReference =
                                    WearEstimateReference(event.wearType!!, event.position!!)
                                currentIteration = event.index ?: 0
                                wearEstimationEventSubject.onNext(event)
                            }
                        }
                        // During a single estimation the error ends it with status COMPLETED.
                        // Otherwise the status becomes PHOTO_BLUETOOTH_ERROR, which
                        // restartFromPhotoProcedure accepts.
                        WearEstimationEventEnum.BLUETOOTH_ERROR -> {
                            wearProcedureStatus = if (singleEstimationRequested) {
                                singleEstimationRequested = false
                                WearProcedureStatusEnum.COMPLETED
                            } else {
                                WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR
                            }
                            wearEstimationEventSubject.onNext(event)
                        }
                        // PHOTO_INVALID and PHOTO_LINKED are also statuses that
                        // restartFromPhotoProcedure accepts, and WEAR_NETWORK_ERROR is the status
                        // that restartFromPhotoUpload accepts.
                        WearEstimationEventEnum.PHOTO_INVALID -> {
                            wearProcedureStatus = WearProcedureStatusEnum.PHOTO_INVALID
                            wearEstimationEventSubject.onNext(event)
                        }
                        WearEstimationEventEnum.USB_LINKED -> {
                            wearProcedureStatus = WearProcedureStatusEnum.PHOTO_LINKED
                            wearEstimationEventSubject.onNext(event)
                        }
                        WearEstimationEventEnum.NETWORK_ERROR -> {
                            wearProcedureStatus = WearProcedureStatusEnum.WEAR_NETWORK_ERROR
                            wearEstimationEventSubject.onNext(event)
                        }
                        // Any photo activity locks the settings. After completion the service is
                        // stopped instead of the status moving back to WEAR_IN_PROGRESS.
                        WearEstimationEventEnum.PHOTO_STARTED,
                        WearEstimationEventEnum.PHOTO_PROGRESS,
                        WearEstimationEventEnum.PHOTO_COMPLETED -> {
                            canChangeProcedureSettings = false
                            if (wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) {
                                if (mBound) wearProcedureService.stopWearProcedure()
                            } else {
                                wearProcedureStatus = WearProcedureStatusEnum.WEAR_IN_PROGRESS
                                wearEstimationEventSubject.onNext(event)
                            }
                        }
                        // Finishes exitWearProcedure: the fallback timer is cancelled and
                        // replaced, because a cancelled Timer cannot be scheduled again, and then
                        // the connection is stopped.
                        WearEstimationEventEnum.PROCEDURE_STOPPED -> {
                            Log.v(TAG, "Received procedure stopped")
                            if (exitProcedure) {
                                forceDisconnectTimer.cancel()
                                forceDisconnectTimer = Timer()
                                stopConnection()
                            }
                            wearEstimationEventSubject.onNext(event)
                        }
                        // A result arriving after completion stops the service instead of being
                        // forwarded.
                        WearEstimationEventEnum.SINGLE_WEAR_OBTAINED -> {
                            if (wearProcedureStatus == WearProcedureStatusEnum.COMPLETED) {
                                if (mBound) wearProcedureService.stopWearProcedure()
                            } else {
                                wearEstimationEventSubject.onNext(event)
                            }
                        }
                        else -> {
                            wearEstimationEventSubject.onNext(event)
                        }
                    }
                }
            ).also { wearProcedureEventDisposable = it }
    }

    /**
     * Stamps endDate, marks the status COMPLETED and emits this view model's own
     * wearProcedureType, not the incoming value.
     */
    private fun subscribeToWearProcedureCompleted() {
        if (wearProcedureCompleteDisposable != null) {
            return
        }

        laserExaminerRx.procedureWearCompletedSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = {
                    endDate = Date()
                    wearProcedureStatus = WearProcedureStatusEnum.COMPLETED
                    procedureWearCompletedSubject.onNext(wearProcedureType)
                }
            ).also {
                wearProcedureCompleteDisposable = it
            }
    }

    /**
     * Each result becomes a WearData and is appended either to singleEstimation or to the list for
     * its reference in wearEstimated. When its index equals the last iteration for its type,
     * getFinalWear runs; for example, tyreIterations 3 gives lastMeasureIndex 2, so the third tyre
     * result triggers it.
     */
    private fun subscribeToWearEstimated() {
        if (singleWearEstimatedDisposable != null) {
            return
        }

        laserExaminerRx.singleWearSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = {
                    val ref = WearEstimateReference(it.wearType, it.wearPosition)
                    val wearData = WearData.fromWearResult(it)

                    if (singleEstimationRequested) {
                        singleEstimation.estimations.add(wearData)
                    } else {
                        val wearEstimate = wearEstimated[ref] ?: WearEstimate()
                        wearEstimate.estimations.add(wearData)
                        wearEstimated[ref] = wearEstimate
                    }

                    val lastMeasureIndex =
                        (if (it.wearType === WearType.DISC) diskIterations else tyreIterations) - 1
                    if (it.wearIndex == lastMeasureIndex && mBound) {
                        // getFinalWear works on currentWearEstimateReference, not on the reference
                        // built from this result.
                        getFinalWear()
                    }
                }
            ).also {
                singleWearEstimatedDisposable = it
            }
    }

    /**
     * Sends the collected wear values of the current reference, together with its limit, to the
     * service, and FinalWearCallback receives the answer for that reference. Without a current
     * reference nothing happens; without data it only logs an error, and only when bound.
     */
    fun getFinalWear() {
        val data = if (singleEstimationRequested) singleEstimation else wearEstimated[currentWearEstimateReference]

        currentWearEstimateReference?.let { reference ->
            val isDisc = reference.wearType === WearType.DISC
            // For example, a rear disc uses rearDiscThreshold, while any tyre uses tireThreshold
            // whatever its position.
            val threshold = getThreshold(isDisc, reference.position.isFront())
            val wear = data?.estimations?.map { w -> w.wear }

            if (wear != null && mBound) {
                wearProcedureService.getFinalWear(
                    wear,
                    isDisc,
                    threshold,
                    FinalWearCallback(reference, this)
                )
            } else {
                if (mBound) Log.e(TAG, "getFinalWear - no reference to previous wear")
            }
        }
    }

    /**
     * Forwards tyre-change events from laserExaminerRx on the main thread.
     */
    private fun subscribeToChangeTyre() {
        laserExaminerRx.changeToTyreSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = { changeToTyreSubject.onNext(it) }
            ).also {
                changeToTyreDisposable = it
            }
    }

    /**
     * Stores the latest battery event and forwards it on the main thread.
     */
    private fun subscribeToBattery() {
        laserExaminerRx.batterySubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = {
                    deviceBattery = it
                    batterySubject.onNext(it)
                }
            ).also { batteryDisposable = it }
    }

    /**
     * Forwards remaining-seconds values on the main thread.
     */
    private fun subscribeToRemainingSeconds() {
        laserExaminerRx.remainingSecondsSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { Log.e(TAG, it.localizedMessage ?: "") },
                onComplete = {},
                onNext = { remainingSecondsSubject.onNext(it) }
            ).also { remainingSecondsDisposable = it }
    }

    /**
     * isFront is ignored for tyres, which share one limit.
     */
    private fun getThreshold(isDisc: Boolean, isFront: Boolean): Float {
        return if (isDisc) if (isFront) frontDiscThreshold else rearDiscThreshold else tireThreshold
    }

    /**
     * When bound, copies the socket, iteration counts, angle range and position order into the
     * service, then checks the firmware. When not bound, it binds, and onServiceConnected calls
     * this again to do the setup.
     */
    protected fun setupWearProcedureService() {
        if (mBound) {
            (communication.remote as? BluetoothSocket)?.let { clientSocket ->
                wearProcedureService.setBluetoothSocket(clientSocket)
            }
            // These values may still be the defaults if the database load in init has not finished
            // yet.
            wearProcedureService.diskIterations = diskIterations
            wearProcedureService.tyreIterations = tyreIterations
            wearProcedureService.angleRange = angleRange
            wearProcedureService.setPositionOrder(startPosition, isClockWise)
            checkFirmware()
        } else {
            createService()
        }
    }

    /**
     * Does nothing while unbound. It refreshes the socket only when connected to the selected
     * device, then runs the whole procedure for wearProcedureType.
     */
    fun startProcedure() {
        if (mBound) {
            wearProcedureStatus = WearProcedureStatusEnum.ON
            if (isConnectedToSelectedDevice()) {
                (communication.remote as? BluetoothSocket)?.let { clientSocket ->
                    wearProcedureService.setBluetoothSocket(clientSocket)
                }
            }
            wearProcedureService.executeProcedure(wearProcedureType)
        }
    }

    /**
     * CheckFirmwareDelegate receives this view model so it can report the result back.
     */
    private fun checkFirmware() {
        if (mBound) {
            wearProcedureService.checkFirmwareVersion(CheckFirmwareDelegate(this))
        }
    }

    /**
     * Accepted only from a setup error, locked or linked status and with the service bound; it
     * runs the whole procedure again. In any other case the status becomes SETUP_ERROR and a setup
     * BLUETOOTH_ERROR is emitted, so the caller still gets an outcome.
     */
    fun restartSetup() {
        if (listOf(
                WearProcedureStatusEnum.SETUP_NETWORK_ERROR,
                WearProcedureStatusEnum.SETUP_ERROR,
                WearProcedureStatusEnum.SETUP_LOCKED,
                WearProcedureStatusEnum.SETUP_LINKED
            ).contains(wearProcedureStatus) && mBound
        ) {
            wearProcedureStatus = WearProcedureStatusEnum.ON
            wearProcedureService.executeProcedure(wearProcedureType)
            return
        }
        Log.e(
            TAG,
            "Could not restart setup because or current status in not \"setup\" one or service is not bind"
        )
        wearProcedureStatus = WearProcedureStatusEnum.SETUP_ERROR
        setupWearProcedureSubject.onNext(SetupWearProcedureEnum.BLUETOOTH_ERROR)
    }

    /**
     * From a photo error status, restarts at the photo step if the service is ready; otherwise it
     * tries once more after one second. Each failure emits a BLUETOOTH_ERROR event for the current
     * reference and iteration, and a wrong status or a missing binding fails at once.
     */
    fun restartFromPhotoProcedure() {
        if (listOf(
                WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR,
                WearProcedureStatusEnum.PHOTO_LINKED,
                WearProcedureStatusEnum.PHOTO_INVALID
            ).contains(wearProcedureStatus) && mBound
        ) {
            if (wearProcedureService.canRestartFromPhotoProcedure()) {
                wearProcedureStatus = WearProcedureStatusEnum.ON
                // The status is set to ON before the call, so a false return has to put the error
                // status back.
                if (!wearProcedureService.restartFromPhotoProcedure()) {
                    wearProcedureStatus =
                        WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR
                    Log.e(TAG, "Error restart photo procedure")
                    wearEstimationEventSubject.onNext(
                        WearEstimationEvent(
                            WearEstimationEventEnum.BLUETOOTH_ERROR,
                            currentWearEstimateReference?.wearType,
                            currentWearEstimateReference?.position,
                            currentIteration
                        )
                    )
                }
            } else {
                Log.w(
                    TAG,
                    "Could not restart photo procedure because the mirroring manager is not ready. Try after one second"
                )
                // The second attempt runs once, on a Timer thread; no further attempt follows.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (wearProcedureService.canRestartFromPhotoProcedure()) {
                            wearProcedureStatus = WearProcedureStatusEnum.ON
                            if (!wearProcedureService.restartFromPhotoProcedure()) {
                                wearProcedureStatus =
                                    WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR
                                Log.e(TAG, "Error restart photo procedure")
                                wearEstimationEventSubject.onNext(
                                    WearEstimationEvent(
                                        WearEstimationEventEnum.BLUETOOTH_ERROR,
                                        currentWearEstimateReference?.wearType,
                                        currentWearEstimateReference?.position,
                                        currentIteration
                                    )
                                )
                            }
                        } else {
                            Log.e(
                                TAG,
                                "Could not restart photo procedure after a second attempt"
                            )
                            wearEstimationEventSubject.onNext(
                                WearEstimationEvent(
                                    WearEstimationEventEnum.BLUETOOTH_ERROR,
                                    currentWearEstimateReference?.wearType,
                                    currentWearEstimateReference?.position,
                                    currentIteration
                                )
                            )
                        }
                    }
                }, 1000)
            }
            return
        }
        Log.e(
            TAG,
            "Could not restart photo procedure because or current status in not \"photo error\" one or service is not bound"
        )
        wearProcedureStatus = WearProcedureStatusEnum.PHOTO_BLUETOOTH_ERROR
        wearEstimationEventSubject.onNext(
            WearEstimationEvent(
                WearEstimationEventEnum.BLUETOOTH_ERROR,
                currentWearEstimateReference?.wearType,
                currentWearEstimateReference?.position,
                currentIteration
            )
        )
    }

    /**
     * Follows the same steps as restartFromPhotoProcedure, but only from WEAR_NETWORK_ERROR, and
     * emits NETWORK_ERROR events on failure.
     */
    fun restartFromPhotoUpload() {
        if (wearProcedureStatus == WearProcedureStatusEnum.WEAR_NETWORK_ERROR && mBound) {
            if (wearProcedureService.canRestartFromPhotoUpload()) {
                wearProcedureStatus = WearProcedureStatusEnum.ON
                if (!wearProcedureService.restartFromPhotoUpload()) {
                    Log.e(TAG, "Could not restart photo upload")
                    wearProcedureStatus =
                        WearProcedureStatusEnum.WEAR_NETWORK_ERROR
                    wearEstimationEventSubject.onNext(
                        WearEstimationEvent(
                            WearEstimationEventEnum.NETWORK_ERROR,
                            currentWearEstimateReference?.wearType,
                            currentWearEstimateReference?.position,
                            currentIteration
                        )
                    )
                }
            } else {
                Log.w(
                    TAG,
                    "Could not restart photo upload because the mirroring manager is not ready. Try after one second"
                )
                // Single retry after one second, on a Timer thread.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (wearProcedureService.canRestartFromPhotoUpload()) {
                            wearProcedureStatus = WearProcedureStatusEnum.ON
                            if (!wearProcedureService.restartFromPhotoUpload()) {
                                Log.e(
                                    TAG,
                                    "Could not restart photo upload"
                                )
                                wearProcedureStatus =
                                    WearProcedureStatusEnum.WEAR_NETWORK_ERROR
                                wearEstimationEventSubject.onNext(
                                    WearEstimationEvent(
                                        WearEstimationEventEnum.NETWORK_ERROR,
                                        currentWearEstimateReference?.wearType,
                                        currentWearEstimateReference?.position,
                                        currentIteration
                                    )
                                )
                            }
                        } else {
                            Log.e(
                                TAG,
                                "Could not restart photo upload after a second attempt"
                            )
                            wearProcedureStatus =
                                WearProcedureStatusEnum.WEAR_NETWORK_ERROR
                            wearEstimationEventSubject.onNext(
                                WearEstimationEvent(
                                    WearEstimationEventEnum.NETWORK_ERROR,
                                    currentWearEstimateReference?.wearType,
                                    currentWearEstimateReference?.position,
                                    currentIteration
                                )
                            )
                        }
                    }
                }, 1000)
            }
            return
        }
        Log.e(
            TAG,
            "Could not restartFromPhotoUpload because current status is not correct or service is not bound"
        )
        wearProcedureStatus = WearProcedureStatusEnum.WEAR_NETWORK_ERROR
        wearEstimationEventSubject.onNext(
            WearEstimationEvent(
                WearEstimationEventEnum.NETWORK_ERROR,
                currentWearEstimateReference?.wearType,
                currentWearEstimateReference?.position,
                currentIteration
            )
        )
    }

    /**
     * Does nothing while unbound.
     */
    fun goToTyresInFastCheck() {
        if (mBound) wearProcedureService.goToTyresWhenFastCheck()
    }

    /**
     * Keeps only the estimates that already have both a final wear and a status, logging each
     * missing part, and returns reference to (wear, status). For example, an entry whose final
     * answer has not arrived yet is left out.
     */
    fun getAllWearEstimated(): Map<WearEstimateReference, Pair<Double, FinalWearResponse.Status>> {
        val map = wearEstimated.filter {
            if (it.value.wear == null) {
                Log.e(TAG, "Wear is null")
            }
            if (it.value.status == null) {
                Log.e(TAG, "Status is null")
            }
            it.value.wear != null && it.value.status != null
        }.map { it.key to (it.value.wear!! to it.value.status!!) }.toMap()
        return map
    }

    /**
     * Allowed only for a reference already in wearEstimated and only when no single estimation is
     * pending; otherwise it returns false. It then acts on the cached status: it starts at once if
     * connected, asks for Bluetooth or starts communication so the CONNECTED handler starts it
     * later, or refuses and resets the request.
     */
    fun requestSingleWearEstimation(wearType: WearType, wearPosition: WearPosition): Boolean {
        if (wearEstimated.keys.any { it.wearType == wearType && it.position == wearPosition }) {
            if (!singleEstimationRequested) {
                currentWearEstimateReference = WearEstimateReference(wearType, wearPosition)
                singleEstimation = WearEstimate()
                singleEstimationRequested = true

                when (currentCommunicationStatus) {
                    CommunicationStatus.CONNECTED -> {
                        if (mBound) {
                            wearProcedureService.executeSingleWearEstimation(wearType, wearPosition)
                            wearProcedureStatus = WearProcedureStatusEnum.ON
                        }
                    }
                    // Setting OFF lets the IDLE and CONNECTED handlers start communication and
                    // then run the pending request.
                    CommunicationStatus.NO_MEDIUM_ACTIVE -> {
                        wearProcedureStatus = WearProcedureStatusEnum.OFF
                        delegate.onRequestBluetoothOn()
                    }
                    CommunicationStatus.IDLE -> {
                        wearProcedureStatus = WearProcedureStatusEnum.OFF
                        startLECommunication()
                    }
                    // After a failed or lost link the request is withdrawn and the status set to
                    // COMPLETED, so the caller gets false.
                    CommunicationStatus.CONNECTION_LOST,
                    CommunicationStatus.CONNECTION_FAILED -> {
                        currentWearEstimateReference = null
                        singleEstimationRequested = false
                        wearProcedureStatus = WearProcedureStatusEnum.COMPLETED
                        return false
                    }
                    else -> {
                        Log.d(
                            TAG,
                            "$currentCommunicationStatus not mapped when request single estimation received"
                        )
                        currentWearEstimateReference = null
                        singleEstimationRequested = false
                        wearProcedureStatus = WearProcedureStatusEnum.COMPLETED
                        return false
                    }
                }
                // True means the request is pending or already running.
                return true
            }
            return false
        }
        return false
    }

    /**
     * Acts only when a single estimation is pending and the service is bound. It marks completion,
     * stops the service, clears the pending data, emits completion, then halts any reconnect or
     * scan started to reach the device.
     */
    fun stopSingleWearEstimation() {
        if (singleEstimationRequested && mBound) {
            wearProcedureStatus = WearProcedureStatusEnum.COMPLETED
            currentWearEstimateReference = null
            singleEstimationRequested = false
            wearProcedureService.stopWearProcedure()
            singleEstimation = WearEstimate()
            procedureWearCompletedSubject.onNext(wearProcedureType)

            try {
                if (isReconnecting()) {
                    communication.stopReconnect()
                }
                if (communication.status == CommunicationStatus.SCANNING) {
                    stopScan()
                }
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage ?: "")
            }
        }
    }

    /**
     * Does nothing while unbound.
     */
    fun setAutomaticGoToTyresMode(isAutomatic: Boolean) {
        if (mBound) wearProcedureService.setAutomaticGoToTyresMode(isAutomatic)
    }

    /**
     * Without a bound service the mode counts as manual.
     */
    fun isManualGoToTyresMode() = if (mBound) !wearProcedureService.automaticGoToTyres else true

    /**
     * Empty while unbound.
     */
    fun getPositionsOrder(): List<WearPosition> =
        if (mBound) wearProcedureService.positionSequence else listOf()

    /**
     * Changes nothing while unbound, so isClockWise and the service's orientation change together.
     */
    fun changeOrientation() {
        if (mBound) {
            isClockWise = !isClockWise
            wearProcedureService.changeProcedureOrientation()
        }
    }

    /**
     * Records the choice when bound, but passes it to the service only while a disc is being
     * measured. A true answer from the service moves the status to RESTART_PROCEDURE; every other
     * path returns false.
     */
    fun enableRearBrakes(isEnabled: Boolean): Boolean {
        if (mBound) {
            rearBrakesEnabled = isEnabled
            if (currentWearEstimateReference?.wearType === WearType.DISC && mBound) {
                val response = wearProcedureService.enableRearWear(isEnabled)
                if (response) {
                    wearProcedureStatus = WearProcedureStatusEnum.RESTART_PROCEDURE
                }
                return response
            }
        }
        return false
    }

    /**
     * Stores the delegate in reportDownloadDelegate; removeReportDownloadDelegate clears it again.
     */
    fun setReportDownloadDelegate(delegate: ReportPDF.DownloadPDFDelegate) {
        reportDownloadDelegate = delegate
    }

    fun removeReportDownloadDelegate() {
        reportDownloadDelegate = null
    }

    /**
     * Replaces any earlier note for the same reference.
     */
    fun setNote(wearEstimateReference: WearEstimateReference, note: String) {
        notes[wearEstimateReference] = note
    }

    fun removeNote(wearEstimateReference: WearEstimateReference) {
        notes.remove(wearEstimateReference)
    }

    /**
     * On Dispatchers.IO this builds the report, inserts it with the estimates and notes, reads it
     * back complete and syncs it with the firmware version. delegate.onCompleted is then called on
     * that background thread, not the main thread.
     */
    fun saveReport(
        licencePlate: String,
        carMaker: String?,
        carModel: String?,
        customerName: String?,
        km: Int?,
        delegate: SaveReportDelegate
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val db = LeDB.getInstance(getApplication<LEApplication>())
            val repo = ReportRepository.getInstance(db.reportDao())

            // The id returned by insertNewReport is used straight away to read back the complete
            // report for syncing.
            val completeReport: CompleteReport = repo.getCompleteReport(
                repo.insertNewReport(
                    createReport(licencePlate, carMaker, carModel, customerName, km),
                    wearEstimated,
                    HashMap(notes)
                )
            )

            industry4Manager.syncReport(completeReport, deviceFirmwareVersion)

            delegate.onCompleted()
        }
    }

    fun getReportPDF(
        context: Context,
        licencePlate: String,
        carMaker: String?,
        carModel: String?,
        customerName: String?,
        km: Int?
    ) {
        // Runs downloadReportPdf on Dispatchers.IO with the given report fields and context.
        viewModelScope.launch(Dispatchers.IO) {
            downloadReportPdf(licencePlate, carMaker, carModel, customerName, km, context)
        }
    }

    /**
     * Trims the text fields and copies the session dates, type, three limits, device name and
     * company into a new Report, which is also kept in newReport. It needs endDate, so a
     * completion event must have arrived first.
     */
    fun createReport(
        licencePlate: String,
        carMaker: String?,
        carModel: String?,
        customerName: String?,
        km: Int?
    ): Report {
        val newReport = Report(
            licencePlate = licencePlate.trim(),
            customer = customerName?.trim(),
            carMaker = carMaker?.trim(),
            carModel = carModel?.trim(),
            km = km,
            startDate = startDate,
            endDate = endDate,
            wearProcedureType = wearProcedureType,
            frontDiscLimit = frontDiscThreshold,
            rearDiscLimit = rearDiscThreshold,
            tireLimit = tireThreshold,
            deviceSSID = deviceName,
            company = company
        )
        this.newReport = newReport
        return newReport
    }

    /**
     * Callback for saveReport, called once the report is stored and synced.
     */
    interface SaveReportDelegate {
        fun onCompleted()
    }
}
