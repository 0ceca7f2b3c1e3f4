/*
 * Runs a wheel-by-wheel wear measurement as a bound Android service, using an injected
 * MirroringManager for the instrument and HttpTexaService for the web. A client binds, which
 * subscribes to LaserExaminerRx, and then calls executeProcedure, which starts the watchdog and
 * asks the manager to set up. When the setup subject emits COMPLETED, the service measures discs,
 * or tyres for TYRE_TREAD, at the first wheel of the filtered position order. The client sends the
 * measured values to getFinalWear, and a successful answer moves on to the next wheel, switches a
 * FAST_CHECK from discs to tyres, or emits procedure completed. Unbinding stops the procedure,
 * cancels the current request and disposes both subscriptions.
 */
package com.velnelin.laserexaminer.app.wearProcedure.service

import android.app.Service
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.app.wearProcedure.viewModel.mock.WearMockData
import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.Irrelevant
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminer.rx.SetupWearProcedureEnum
import com.velnelin.laserexaminer.rx.WearEstimationEventEnum
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate
import com.velnelin.laserexaminerlib.core.mock.mirroring.MirroringManagerMock
import com.velnelin.laserexaminerlib.web.HttpTexaResponse
import com.velnelin.laserexaminerlib.web.HttpTexaService
import com.velnelin.laserexaminerlib.web.response.FinalWearResponse

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList

import javax.inject.Inject

class WearProcedureService : Service() {

    // Injections
    @Inject
    lateinit var mCommunication: Communication

    @Inject
    lateinit var laserExaminerManager: MirroringManager

    @Inject
    lateinit var firmwareManager: FirmwareManager

    @Inject
    lateinit var laserExaminerRx: LaserExaminerRx

    @Inject
    lateinit var httpTexaService: HttpTexaService

    // End injections

    private var setupWearDisposable: Disposable? = null
    private var procedureWearDisposable: Disposable? = null
    /**
     * Set only by executeProcedure and read by the setup subscriber, the rear-restart subscriber,
     * goToTyresWhenFastCheck and goToNextEstimation; it is lateinit, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wearProcedure: WearProcedureType

    /**
     * Holds the wheel order, clockwise from FRONT_LEFT by default, and is replaced by
     * setPositionOrder. positionIndex does not index this list directly but the copy from
     * getFilteredPositionOrder.
     */
    var positionSequence: List<WearPosition> = mutableListOf(
        WearPosition.FRONT_LEFT, WearPosition.FRONT_RIGHT,
        WearPosition.REAR_RIGHT, WearPosition.REAR_LEFT
    )
        private set
    /**
     * Reset to 0 by executeProcedure, by enableRearWear and when a FAST_CHECK switches from discs
     * to tyres, and advanced only in goToNextEstimation.
     */
    private var positionIndex = 0
    private var currentWearType: WearType? = null
    /**
     * When true, the next successful final wear only clears this flag and leaves positionIndex
     * alone.
     */
    private var singleEstimation = false
    private var isClockWise = true
    private var enableRear = true
    /**
     * Read by the PROCEDURE_STOPPED filter in subscribeToObserver, so a stop event starts a new
     * estimation only after enableRearWear has set this flag.
     */
    private var restartEstimationBecauseOfRearWear = false
    var automaticGoToTyres = false
        private set

    var angleRange = -1

    /**
     * Passed as the iteration count to getWear, diskIterations for DISC and tyreIterations
     * otherwise; callers must set them before measuring.
     */
    var tyreIterations = 0
    var diskIterations = 0

    private val binder = LocalBinder()

    /**
     * Subscribes on every bind; subscribeToObserver disposes any earlier subscriptions first, so
     * repeated binds never stack handlers.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "onBind")

        subscribeToObserver()

        return binder
    }

    /**
     * Stops the instrument and the web request before disposing the subscriptions, so no events
     * from this session reach the handlers afterwards.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "onUnbind")

        laserExaminerManager.stopWearProcedure()

        httpTexaService.cancelCurrentRequest()

        laserExaminerManager.stopWatchdog()

        removeObservers()

        return super.onUnbind(intent)
    }


    /**
     * The is check rejects both null and any other socket type. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bluetoothSocket = mCommunication.remote

        if (bluetoothSocket is BluetoothSocket) {
            laserExaminerManager.setLaserExaminerSocket(bluetoothSocket)
            subscribeToObserver()
        } else {
            Log.e(TAG, "Could not set laser examiner socket because it's null!")
        }

        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        Log.d(TAG, "onTaskRemoved")

        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy")
    }

    override fun onCreate() {
        super.onCreate()

        // Injection runs in onCreate, which Android calls before onBind and onStartCommand, so the
        // lateinit fields are filled before any of them are used.
        AppInjector.appComponent().inject(this)
    }

    /**
     * The disposables are not set to null, so a later call disposes them again; RxJava treats a
     * repeated dispose as a no-op.
     */
    private fun removeObservers() {
        setupWearDisposable?.dispose()
        procedureWearDisposable?.dispose()
    }

    /**
     * Only a MirroringManagerMock is affected: for a real manager the as? cast gives null and each
     * call is skipped. The delays scale with mockDelay, so with 1 the photo wait is 1000 * 1 =
     * 1000.
     */
    private fun setupMockDelay() {
        val mockDelay = 1L
        val mock = laserExaminerManager as? MirroringManagerMock
        mock?.setPhotoSetDelay(100)
        mock?.setPhotoWaitDelay(1000 * mockDelay)
        mock?.setPhotoDownloadProgressDelay(200 * mockDelay)
        mock?.setPhotoDownloadDelay(1000 * mockDelay)
        mock?.setWearEstimationDelay(200 * mockDelay)
        mock?.setWaitFromFirstPhoto()
    }

    /** The mock instrument answers each wheel from WearMockData; a real manager is left as it is. */
    private fun setMockWears(wearType: WearType, wearPosition: WearPosition, iterations: Int) {
        (laserExaminerManager as? MirroringManagerMock)?.wearMockData =
            ArrayList(WearMockData.getDefaultMockData(wearType, wearPosition, iterations))
    }

    fun setAutomaticGoToTyresMode(isAutomatic: Boolean) {
        automaticGoToTyres = isAutomatic
    }

    fun setBluetoothSocket(bluetoothSocket: BluetoothSocket) {
        laserExaminerManager.setLaserExaminerSocket(bluetoothSocket)
    }

    /**
     * Measurement does not start here; it starts when the setup subject emits COMPLETED and the
     * subscriber calls executeWearEstimation.
     */
    fun executeProcedure(wearProcedure: WearProcedureType) {
        this.wearProcedure = wearProcedure

        positionIndex = 0

        setupMockDelay()
        laserExaminerManager.startWatchDog()

        laserExaminerManager.setupWearProcedure(httpTexaService)
    }

    /**
     * Measures the wheel at positionIndex in the filtered order; with rear disabled and sequence
     * FL, FR, RR, RL the order is FL, FR, so index 1 gives FR. An index past the end throws, so
     * goToNextEstimation checks the size first.
     */
    private fun executeWearEstimation(wearType: WearType) {

        currentWearType = wearType

        singleEstimation = false

        val positionOrder = getFilteredPositionOrder()
        val iterations = if (wearType == WearType.DISC) diskIterations else tyreIterations
        Log.d(TAG, "executeWearEstimation ${positionOrder[positionIndex]} $wearType with $iterations iterations")

        setMockWears(wearType, positionOrder[positionIndex], iterations)
        laserExaminerManager.getWear(wearType, positionOrder[positionIndex], iterations)
    }

    /**
     * Keeps the order of positionSequence and drops both rear wheels when enableRear is false, so
     * FR, FL, RL, RR becomes FR, FL.
     */
    private fun getFilteredPositionOrder() = 
        if(enableRear)
            positionSequence
        else
            positionSequence
                    .filterNot { it == WearPosition.REAR_LEFT}
                    .filterNot { it == WearPosition.REAR_RIGHT }
                    .toMutableList()


    /**
     * Each restart call and its can-restart check are passed straight to the manager, which
     * decides from its own state.
     */
    fun restartFromPhotoProcedure(): Boolean {
        return laserExaminerManager.restartLastIteration()
    }

    fun canRestartFromPhotoProcedure(): Boolean {
        return laserExaminerManager.canRestartLastIteration()
    }

    fun restartFromPhotoUpload(): Boolean {
        return laserExaminerManager.restartFromPhotoUpload()
    }

    fun canRestartFromPhotoUpload(): Boolean {
        return laserExaminerManager.canRestartFromPhotoUpload()
    }

    /**
     * Measures one chosen wheel without touching positionIndex; singleEstimation stops the next
     * successful final wear from advancing the sequence.
     */
    fun executeSingleWearEstimation(wearType: WearType, wearPosition: WearPosition) {

        currentWearType = wearType

        val iterations = if (wearType == WearType.DISC) diskIterations else tyreIterations

        singleEstimation = true

        Log.d(TAG, "execute single wear estimation $wearPosition $wearType with $iterations iterations")

        setMockWears(wearType, wearPosition, iterations)
        laserExaminerManager.getWear(wearType, wearPosition, iterations)
    }

    /**
     * Keeps the first wheel and flips the direction, so FL, FR, RR, RL becomes FL, RL, RR, FR.
     */
    fun changeProcedureOrientation() {
        val initialIndex = positionSequence[0]
        setPositionOrder(initialIndex, !isClockWise)
        Log.d(TAG, "Changed orientation. Clockwise? $isClockWise")
    }

    /**
     * Always resets positionIndex to 0, but returns true only when rear wheels are disabled while
     * the sequence starts at a rear wheel. Then the order is rebuilt from the front wheel on the
     * same side in the same direction, so REAR_RIGHT becomes FRONT_RIGHT. The manager is stopped,
     * and the flagged PROCEDURE_STOPPED event restarts estimation from the first front wheel.
     */
    fun enableRearWear(isEnabled: Boolean): Boolean {
        Log.d(TAG, "enableRear?: $isEnabled")

        var needRestartEstimation = false

        positionIndex = 0

        enableRear = isEnabled

        val initialIndex = positionSequence[0]

        if (!isEnabled && initialIndex.isRear) {
            Log.d(TAG, "Need to restart wear estimation because of rear wear")

            setPositionOrder(
                    if (initialIndex.isLeft) WearPosition.FRONT_LEFT else WearPosition.FRONT_RIGHT,
                    isClockWise)

            laserExaminerManager.stopWearProcedure()

            // In this case we have to emit a stop procedure event and enter to the "PROCEDURE_STOPPED" branch of the
            // Observable subscription so we have to simulate it using this little hook.
            restartEstimationBecauseOfRearWear = true
            needRestartEstimation = true
        }

        return needRestartEstimation
    }

    /**
     * Walks the fixed clockwise list from startPosition, forwards or backwards. From REAR_RIGHT
     * (2) anticlockwise, i = 0..3 gives indexes 2, 1, 0 and -1 wrapped to 3, so RR, FR, FL, RL.
     */
    fun setPositionOrder(startPosition: WearPosition, clockWise: Boolean) {
        val positions = listOf(
            WearPosition.FRONT_LEFT, WearPosition.FRONT_RIGHT,
            WearPosition.REAR_RIGHT, WearPosition.REAR_LEFT
        )

        val newPositions = ArrayList<WearPosition>()

        val startIndex = when (startPosition) {
            WearPosition.FRONT_RIGHT -> 1
            WearPosition.REAR_RIGHT -> 2
            WearPosition.REAR_LEFT -> 3
            else -> 0  // case when position is FRONT_LEFT
        }

        for (i in 0 .. 3) {
            val factor = if (clockWise) i else -i
            var index = (factor + startIndex) % 4
            // Kotlin's % keeps the sign of the dividend, so (-3 + 2) % 4 is -1 and needs the list
            // size added.
            if (index < 0) index += positions.size

            val wearPosition = positions[index]

            newPositions.add(wearPosition)
        }

        positionSequence = newPositions
        isClockWise = clockWise
    }

    /**
     * Only a manual FAST_CHECK starts tyres here; in automatic mode goToNextEstimation has already
     * started them. positionIndex was reset to 0 when the discs finished.
     */
    fun goToTyresWhenFastCheck() {
        Log.d(TAG, "Go to tyres phase")

        if(!automaticGoToTyres) {
            if (wearProcedure == WearProcedureType.FAST_CHECK) {
                executeWearEstimation(WearType.TYRE)
            }
        }
    }

    /**
     * Stops the instrument and cancels the pending web request, but keeps the subscriptions, so a
     * later executeProcedure can reuse them.
     */
    fun stopWearProcedure() {
        laserExaminerManager.stopWearProcedure()
        httpTexaService.cancelCurrentRequest()
    }

    fun getFirmwareVersion(): FirmwareVersion = laserExaminerManager.getFirmwareVersion()

    /**
     * Copies wears into an ArrayList for the background task and wraps the caller's delegate, so
     * that a success advances the sequence first.
     */
    fun getFinalWear(wears: List<Double>, isDisc: Boolean,
                     threshold: Float,
                     delegate: FinalWearDelegate) {

        val input = AsyncTaskInput(
                threshold,
                ArrayList(wears),
                isDisc)

        val finalWearDelegate = object : FinalWearDelegate {
            override fun onFinalWear(success: Boolean, wear: Double, status: FinalWearResponse.Status) {
                // goToNextEstimation may start the next getWear before the caller's delegate sees
                // this result.
                if (success) {
                    goToNextEstimation()
                }

                delegate.onFinalWear(success, wear, status)
            }
        }

        FinalWearAsyncTask(httpTexaService, finalWearDelegate)
                .execute(input)
    }

    private data class AsyncTaskInput(
            val threshold: Float,
            val wears: ArrayList<Double>,
            val isDisc: Boolean
    )

    interface FinalWearDelegate {
        fun onFinalWear(success: Boolean, wear: Double, status: FinalWearResponse.Status)
    }

    /**
     * Runs the web call in doInBackground off the main thread; AsyncTask delivers onPostExecute on
     * the main thread, where the delegate is called.
     */
    private class FinalWearAsyncTask(
            private val httpTexaService: HttpTexaService,
            private val delegate: FinalWearDelegate)
        : AsyncTask<AsyncTaskInput, Void, HttpTexaResponse<FinalWearResponse>>() {

        override fun doInBackground(vararg args: AsyncTaskInput): HttpTexaResponse<FinalWearResponse> {
            val input = args[0]

            val response = httpTexaService.getFinalWear(
                    input.threshold,
                    input.wears,
                    input.isDisc)

            return response
        }

        override fun onPostExecute(result: HttpTexaResponse<FinalWearResponse>) {
            // A failed response or a missing body is reported as success = false with wear 0.0 and
            // status DANGER.
            if (result.isSuccessful && result.data != null) {
                delegate.onFinalWear(true, result.data!!.wear, result.data!!.status)
            } else {
                val defaultWearValue = 0.0
                val defaultStatus = FinalWearResponse.Status.DANGER
                delegate.onFinalWear(false, defaultWearValue, defaultStatus)
            }
        }
    }

    /**
     * Advances through the filtered order after a successful final wear. With four wheels, index 3
     * becomes 4, which is not below 4, so the phase ends: a FAST_CHECK moves from discs to tyres,
     * anything else emits procedure completed.
     */
    private fun goToNextEstimation() {
        if (singleEstimation) {
            singleEstimation = false
        } else {
            val currentWearType = currentWearType

            if (currentWearType != null) {
                val orderedPositions = getFilteredPositionOrder()
                Log.d(TAG, "Wear obtained: ${positionIndex + 1} of ${orderedPositions.size}")
                positionIndex += 1
                if (positionIndex < orderedPositions.size) {
                    executeWearEstimation(currentWearType)
                } else {
                    // Once the discs are done a FAST_CHECK goes on with the tyres, otherwise the wear
                    // procedure is completed.
                    if (currentWearType == WearType.DISC && wearProcedure == WearProcedureType.FAST_CHECK) {

                        Log.d(TAG, "Go to tyres")

                        positionIndex = 0

                        // Tells subscribers to LaserExaminerRx that the tyre phase has begun,
                        // whether or not the tyres start automatically.
                        laserExaminerRx.changeToTyreSubject.onNext(Irrelevant.INSTANCE)

                        // At the end or the beginning of every wear estimation we always have all wheels
                        // enabled, anyways, at the end of the procedure if we skipped the rear wheels to
                        // restart de progress we must enable them so they won't be skipped.
                        enableRear = true

                        // Otherwise the tyres phase is started through goToTyresWhenFastCheck.
                        if (automaticGoToTyres) {
                            executeWearEstimation(WearType.TYRE)
                        }
                    } else {
                        Log.d(TAG, "Wear procedure completed")

                        laserExaminerRx.procedureWearCompletedSubject.onNext(wearProcedure)
                    }
                }

            }
        }
    }

    /**
     * Disposes earlier subscriptions first, because both onBind and onStartCommand call this
     * method.
     */
    private fun subscribeToObserver() {

        removeObservers()

        // The events that indicate that it's time to start measuring
        val setupWearEvents = laserExaminerRx.setupWearProcedureSubject
                .filter { it == SetupWearProcedureEnum.COMPLETED }

        setupWearDisposable = setupWearEvents
                .subscribeBy(
                        onError = { e -> Log.e(TAG, "setupWearDisposable error: ${e.localizedMessage ?: ""}") },
                        onComplete = {},
                        onNext = {
                            if(wearProcedure == WearProcedureType.TYRE_TREAD) {
                                executeWearEstimation(WearType.TYRE)
                            } else {
                                executeWearEstimation(WearType.DISC)
                            }
                        }
                )

        // With this event we know when the last wear stream stopped so we know we can send a new start wear message
        val wearEstimationEvents = laserExaminerRx.wearEstimationEventSubject
                .filter { it.event == WearEstimationEventEnum.PROCEDURE_STOPPED && restartEstimationBecauseOfRearWear }

        // The filter reads the flag when each event arrives, so only stops requested by
        // enableRearWear pass. The handler clears the flag and restarts with the current wear
        // type, or, if none was measured yet, with TYRE for TYRE_TREAD and DISC otherwise.
        procedureWearDisposable = wearEstimationEvents
                .subscribeBy(
                        onError = { e -> Log.e(TAG, "procedureWearDisposable error: ${e.localizedMessage ?: ""}") },
                        onComplete = {},
                        onNext = {
                            Log.d(TAG, "Received procedure stop event after restarted estimation because of rear wear")

                            restartEstimationBecauseOfRearWear = false

                            val wearType = currentWearType
                                    ?: if (wearProcedure == WearProcedureType.TYRE_TREAD) WearType.TYRE else WearType.DISC

                            executeWearEstimation(wearType)
                        }
                )
    }

    /**
     * Returns nothing; the version reaches the caller through the delegate.
     */
    fun checkFirmwareVersion(delegate: FirmwareAppDelegate) {
        laserExaminerManager.getFirmwareVersion(delegate)
    }

    /**
     * Acts only on MirroringManagerMock and releases its wait for the first photo; a real manager
     * is left untouched.
     */
    fun stopWaitFirstPhotoForMock() {
        (laserExaminerManager as? MirroringManagerMock)?.makeFirstPhotoReady()
    }


    /**
     * Gives in-process clients the service instance itself, so they call its methods directly.
     */
    inner class LocalBinder : Binder() {

        internal val service: WearProcedureService
            get() = this@WearProcedureService
    }

    companion object {
        /**
         * Log tag: the fully qualified class name, which is nullable.
         */
        private var TAG = WearProcedureService::class.qualifiedName
    }

}
