/*
 * Turns the callback delegates of the injected mirroring and firmware managers into RxJava
 * PublishSubjects, so callers can observe device setup, wear measurement, watchdog, battery and
 * firmware-upload events as streams. On construction it first injects its two managers and then
 * registers one anonymous delegate for each callback interface. Each callback pushes a mapped
 * value onto the matching subject, and the mirroring callbacks also log it. Most wear callbacks
 * are merged into one WearEstimationEvent stream tagged by an enum, while single results,
 * remaining seconds, battery and firmware progress each get their own subject. Because these are
 * PublishSubjects, a subscriber sees only events emitted after it subscribes; nothing is replayed.
 */
package com.velnelin.laserexaminer.rx

import android.util.Log

import com.velnelin.laserexaminer.dagger.AppInjector
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearResult
import com.velnelin.laserexaminerlib.core.WearType
import com.velnelin.laserexaminerlib.core.delegate.FirmwareProcedureDelegate
import com.velnelin.laserexaminerlib.core.delegate.SetupWearProcedureDelegate
import com.velnelin.laserexaminerlib.core.delegate.WatchDogDelegate
import com.velnelin.laserexaminerlib.core.delegate.WearProcedureDelegate

import io.reactivex.subjects.PublishSubject

import javax.inject.Inject

class LaserExaminerRx {

    companion object {
        /**
         * Every Log call in the delegates below uses this tag.
         */
        private val TAG = LaserExaminerRx::class.qualifiedName
    }

    /**
     * Assigned by the injector call at the top of init; reading either manager before that call
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var firmwareManager: FirmwareManager

    @Inject
    lateinit var mirroringManager: MirroringManager

    /**
     * Kotlin runs property initializers and init blocks in source order, so these subjects exist
     * before any delegate is registered; declared below init, they would not yet be assigned when
     * a delegate method ran.
     */
    val batterySubject = PublishSubject.create<BatteryEvent>()
    val remainingSecondsSubject = PublishSubject.create<Int>()
    val setupWearProcedureSubject = PublishSubject.create<SetupWearProcedureEnum>()
    val wearEstimationEventSubject = PublishSubject.create<WearEstimationEvent>()
    val singleWearSubject = PublishSubject.create<WearResult>()
    val procedureWearCompletedSubject = PublishSubject.create<WearProcedureType>()
    val changeToTyreSubject = PublishSubject.create<Irrelevant>()
    val firmwareEventSubject = PublishSubject.create<FirmwareUpdateEvent>()
    val firmwareProgress = PublishSubject.create<Int>()

    init {
        // Must run first, because the lateinit managers used in the rest of init are only set by
        // this call.
        AppInjector.appComponent().inject(this)

        mirroringManager.addSetupWearProcedureDelegate(object : SetupWearProcedureDelegate {

            override fun onSetupStarted() {
                Log.d(TAG, "setup: onSetupStarted")
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.STARTED)
            }

            override fun onSetupCompleted() {
                Log.d(TAG, "setup: onSetupCompleted")
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.COMPLETED)
            }

            override fun onSetupError() {
                Log.d(TAG, "setup: onSetupError")
                // A setup error is reported as BLUETOOTH_ERROR; it is kept apart from the separate
                // NETWORK_ERROR callback.
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.BLUETOOTH_ERROR)
            }

            override fun onUsbLinked() {
                Log.d(TAG, "setup: onUsbLinked")
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.USB_LINKED)
            }

            override fun onLockedDevice() {
                Log.d(TAG, "setup: onLockedDevice")
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.LOCKED)
            }

            override fun onNetworkError() {
                Log.d(TAG, "setup: onNetworkError")
                setupWearProcedureSubject.onNext(SetupWearProcedureEnum.NETWORK_ERROR)
            }

        })

        mirroringManager.addWearProcedureDelegate(object : WearProcedureDelegate {

            override fun onProcedureError(wearType: WearType, position: WearPosition, index: Int) {
                Log.d(TAG, "onProcedureError $position $wearType n.$index")
                // A procedure error is reported as BLUETOOTH_ERROR and keeps the type, position
                // and index, so subscribers can tell which photo failed.
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.BLUETOOTH_ERROR, wearType, position, index))
            }

            override fun onUsbLinked(wearType: WearType, position: WearPosition, index: Int) {
                Log.d(TAG, "onUsbLinked $position $wearType n.$index")
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.USB_LINKED, wearType, position, index))
            }

            override fun onReadyToReceivePhoto(wearType: WearType, position: WearPosition, index: Int) {
                Log.d(TAG, "onReadyToReceivePhoto $position $wearType n.$index")
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.READY, wearType, position, index))
            }

            override fun onPhotoDownloadStarted(wearType: WearType, position: WearPosition, index: Int) {
                Log.d(TAG, "onPhotoDownloadStarted $position $wearType n.$index")
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.PHOTO_STARTED, wearType, position, index))
            }

            // Progress is only logged, so subscribers never receive a download percentage from
            // this delegate.
            override fun onPhotoDownloadProgress(wearType: WearType, position: WearPosition, index: Int, progress: Int) {
                Log.d(TAG, "onPhotoDownloadProgress $position $wearType n.$index: $progress%")
            }

            override fun onPhotoDownloadCompleted(wearType: WearType, position: WearPosition, index: Int) {
                // No event is emitted when a download completes
            }

            override fun onSingleWearObtained(result: WearResult) {
                Log.d(TAG, "onSingleWearObtained ${result.wearPosition} ${result.wearType} n.${result.wearIndex} wear ${result.wear}")
                // A NaN wear counts as a failed reading. For example, a result with wear NaN at
                // index 2 emits only PHOTO_INVALID with index 2, and singleWearSubject stays
                // silent. A valid value emits on both subjects.
                if (!result.wear.isNaN()) {
                    singleWearSubject.onNext(result)
                    // The raw result goes to singleWearSubject before the matching event is sent,
                    // so a subscriber to both sees the value first.
                    wearEstimationEventSubject.onNext(
                        WearEstimationEvent(
                            WearEstimationEventEnum.SINGLE_WEAR_OBTAINED,
                            result.wearType,
                            result.wearPosition,
                            result.wearIndex
                        )
                    )
                } else {
                    Log.e(TAG, "onSingleWearObtained. Wear result is invalid!")
                    wearEstimationEventSubject.onNext(
                        WearEstimationEvent(
                            WearEstimationEventEnum.PHOTO_INVALID,
                            result.wearType,
                            result.wearPosition,
                            result.wearIndex
                        )
                    )
                }
            }

            override fun onPhotoInvalid(wearType: WearType, position: WearPosition, iteration: Int) {
                Log.d(TAG, "onPhotoInvalid $position $wearType n.$iteration")
                // The iteration argument fills the event's index field, as the index does in the
                // other callbacks.
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.PHOTO_INVALID, wearType, position, iteration))
            }

            override fun onWearEstimated(wearType: WearType, position: WearPosition) {
                Log.d(TAG, "onWearEstimated $position $wearType")
                // This callback carries no photo index, so the event's index is null.
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.WEAR_OBTAINED, wearType, position, null))
            }

            override fun onNetworkError(wearType: WearType, position: WearPosition, index: Int) {
                Log.d(TAG, "onNetworkError $position $wearType n.$index")
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.NETWORK_ERROR, wearType, position, index))
            }

            override fun onStoppedProcedure() {
                Log.d(TAG, "onStoppedProcedure")
                // Stopping carries no wear context, so type, position and index are all null and
                // subscribers must handle nulls here.
                wearEstimationEventSubject.onNext(WearEstimationEvent(WearEstimationEventEnum.PROCEDURE_STOPPED, null, null, null))
            }

        })

        mirroringManager.addWatchDogDelegate(object : WatchDogDelegate {

            override fun onRemainingSecondsBeforeTurnOff(seconds: Int) {
                Log.d(TAG, "onRemainingSecondsBeforeTurnOff: $seconds")
                // The seconds are forwarded unchanged, one emission per watchdog callback.
                remainingSecondsSubject.onNext(seconds)
            }

            override fun onBatteryChargePercent(percent: Float, isConnected: Boolean) {
                Log.d(TAG, "onBatteryChargePercent: $percent, isConnected: $isConnected")
                // The float percent and the connection flag are sent together in one BatteryEvent,
                // so each emission shows both at once.
                batterySubject.onNext(BatteryEvent(percent, isConnected))
            }

        })

        // Firmware callbacks are not logged. Upload progress goes to firmwareProgress as a plain
        // Int, apart from firmwareEventSubject, so showing the full upload state takes subscribing
        // to both.
        firmwareManager.addFirmwareProcedureDelegate(object : FirmwareProcedureDelegate {

            override fun onUploadStarted() {
                firmwareEventSubject.onNext(FirmwareUpdateEvent.UPLOAD_STARTED)
            }

            override fun onUploadProgress(progress: Int) {
                firmwareProgress.onNext(progress)
            }

            override fun onDeviceLocked() {
                firmwareEventSubject.onNext(FirmwareUpdateEvent.DEVICE_LOCKED)
            }

            override fun onUploadCompleted() {
                firmwareEventSubject.onNext(FirmwareUpdateEvent.UPLOAD_COMPLETED)
            }

            override fun onUsbNotLinked() {
                firmwareEventSubject.onNext(FirmwareUpdateEvent.USB_NOT_LINKED)
            }

            override fun onProcedureError() {
                firmwareEventSubject.onNext(FirmwareUpdateEvent.PROCEDURE_ERROR)
            }

        })

    }

}
