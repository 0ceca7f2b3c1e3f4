/*
 * Talks to a selected laser examiner over Bluetooth. It checks whether the device is locked,
 * unlocks it through the web service when needed, and reads its firmware version. It also holds
 * the wear-check settings chosen during onboarding and stores them. getLeInfo drives a chain of
 * delegate callbacks on mirroringManager, each request starting only from the previous result, and
 * fills firmwareVersion and firmwareAvailable as it goes. saveDeviceSettings reads deviceName, the
 * settings and firmwareVersion, so deviceName must be set, and getLeInfo should have finished,
 * before it is called.
 */
package com.velnelin.laserexaminer.app.onboard

import android.app.Application
import android.bluetooth.BluetoothSocket
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.velnelin.carelib.communication.DeviceInfo
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.utils.FirmwareUtils
import com.velnelin.laserexaminer.utils.WearUtils
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.FirmwareVersion
import com.velnelin.laserexaminerlib.core.MirroringManager
import com.velnelin.laserexaminerlib.core.UnlockProcedureResult
import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.delegate.FirmwareAppDelegate
import com.velnelin.laserexaminerlib.core.delegate.LockStatusDelegate
import com.velnelin.laserexaminerlib.core.delegate.UnlockProcedureDelegate
import com.velnelin.laserexaminerlib.web.HttpTexaService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnboardViewModel(
    application: Application,
    var mirroringManager: MirroringManager,
    var firmwareManager: FirmwareManager
) : AndroidViewModel(application) {
    companion object {
        private val TAG = OnboardViewModel::class.java.simpleName
    }

    var deviceInfo: DeviceInfo? = null
    /**
     * Set by the caller; saveDeviceSettings uses it as the stored device's ssid and dereferences
     * it with !!, so it must be non-null before saving.
     */
    var deviceName: String? = null
    /**
     * Only ever set to true in this class, when FirmwareUtils says the read version must be
     * updated; nothing here resets it to false.
     */
    var firmwareAvailable = false
        private set
    /**
     * Stays null if no version could be read, in which case saveDeviceSettings skips the firmware
     * update.
     */
    var firmwareVersion: FirmwareVersion? = null
        private set

    /**
     * Onboarding choices with their defaults, copied into the stored LEDevice by
     * saveDeviceSettings.
     */
    var startPosition: WearPosition = WearPosition.FRONT_LEFT
    var isClockwise: Boolean = true
    var discIterations: Int = 1
    var tyreIterations: Int = 1
    var frontDiscLimit: Float = WearUtils.DEFAULT_FRONT_DISC_WEAR_LIMIT
    var rearDiscLimit: Float = WearUtils.DEFAULT_REAR_DISC_WEAR_LIMIT
    var tyreLimit: Float = WearUtils.DEFAULT_TYRE_WEAR_LIMIT

    /**
     * Built from the app-wide database instance obtained through the application context.
     */
    private val repository: LEDeviceRepository = LEDeviceRepository.getInstance(
        LeDB.getInstance(application).leDeviceDao()
    )

    /**
     * Reports completion only through callback, which every branch below invokes after its last
     * request; results are left in firmwareVersion and firmwareAvailable rather than passed to
     * callback.
     */
    fun getLeInfo(
        bluetoothSocket: BluetoothSocket,
        httpTexaService: HttpTexaService,
        callback: () -> Unit
    ) {
        // The socket is handed over first because every later request in this method goes through
        // mirroringManager.
        mirroringManager.setLaserExaminerSocket(bluetoothSocket)

        // status is nullable: true means unlocked, false means locked, and null means it could not
        // be read, which the final else handles.
        mirroringManager.getLockStatus(object : LockStatusDelegate {
            override fun onLockStatus(status: Boolean?) {
                if (status == true) {
                    Log.d(TAG, "Selected device is unlocked")

                    // Unlocked path: the version is read right away, with no unlock step.
                    mirroringManager.getFirmwareVersion(object : FirmwareAppDelegate {
                        override fun onFirmwareAppVersion(firmwareVersion: FirmwareVersion?) {
                            if (firmwareVersion != null) {
                                Log.d(TAG, "Obtained selected device firmware version: $firmwareVersion")
                                this@OnboardViewModel.firmwareVersion = firmwareVersion

                                if (FirmwareUtils.mustUpdateFirmwareDevice(firmwareVersion)) {
                                    this@OnboardViewModel.firmwareAvailable = true
                                }
                            } else {
                                Log.w(TAG,"Could not obtain device firmware version")
                            }
                            callback()
                        }
                    })
                } else if (status == false) {
                    Log.d(TAG, "Selected device is locked. Try to unlock it")

                    // Locked path: tries to unlock via httpTexaService; only a COMPLETED result
                    // goes on to read the firmware version.
                    mirroringManager.unlockDevice(httpTexaService, true, object : UnlockProcedureDelegate {
                        override fun onUnlockDevice(result: UnlockProcedureResult?) {
                            when (result) {
                                UnlockProcedureResult.COMPLETED -> {
                                    Log.d(TAG, "Selected device is now unlocked")

                                    // Same handling as the unlocked branch: store the version,
                                    // flag an update if needed, and call callback even when the
                                    // version is null.
                                    mirroringManager.getFirmwareVersion(object : FirmwareAppDelegate {
                                        override fun onFirmwareAppVersion(firmwareVersion: FirmwareVersion?) {
                                            if (firmwareVersion != null) {
                                                Log.d(TAG, "Obtained selected device firmware version: $firmwareVersion")
                                                this@OnboardViewModel.firmwareVersion = firmwareVersion

                                                if (FirmwareUtils.mustUpdateFirmwareDevice(firmwareVersion)) {
                                                    this@OnboardViewModel.firmwareAvailable = true
                                                }
                                            } else {
                                                Log.w(TAG, "Could not obtain device firmware version")
                                            }
                                            callback()
                                        }
                                    })
                                }
                                else -> {
                                    // Any other result, including null, ends the chain here
                                    // without reading the firmware version.
                                    Log.w(TAG, "Could not unlock selected device")
                                    callback()
                                }
                            }
                        }
                    })
                } else {
                    Log.e(TAG, "Could not get selected device unlock status")
                    // The status could not be read, so no further request is made and the
                    // caller is told at once.
                    callback()
                }
            }
        })
    }

    /**
     * Runs on Dispatchers.IO in viewModelScope, so it returns before the writes finish, and the
     * coroutine is cancelled if the ViewModel is cleared. A null deviceName makes the !! throw
     * inside the coroutine, not at the call site.
     */
    fun saveDeviceSettings() {
        viewModelScope.launch(Dispatchers.IO) {
            repository.insertNewDevice(
                LEDevice(
                    ssid = deviceName!!,
                    discIterations = discIterations,
                    tyreIterations = tyreIterations,
                    startPosition = startPosition,
                    isClockwise = isClockwise,
                    angleRange = 10,
                    frontDiscLimit = frontDiscLimit,
                    rearDiscLimit = rearDiscLimit,
                    tyreLimit = tyreLimit
                )
            )
            // Records the same name in shared preferences as the current device after the database
            // insert.
            DeviceNameSharedPreferences.setDeviceName(
                context = getApplication<Application>(),
                name = deviceName!!
            )

            // Keyed by deviceName, the value used as ssid in the insert above, so it targets the
            // device just stored.
            firmwareVersion?.let {
                repository.updateFirmwareVersion(deviceName!!, it)
            }
        }
    }
}
