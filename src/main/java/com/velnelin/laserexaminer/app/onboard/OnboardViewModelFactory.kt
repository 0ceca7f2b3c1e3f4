/*
 * Lets the ViewModel framework create an OnboardViewModel from the application and the two
 * managers held here. It is needed because the view model has no no-argument constructor.
 */
package com.velnelin.laserexaminer.app.onboard

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnelin.laserexaminerlib.core.FirmwareManager
import com.velnelin.laserexaminerlib.core.MirroringManager

class OnboardViewModelFactory(
    private val application: Application,
    private val mirroringManager: MirroringManager,
    private val firmwareManager: FirmwareManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OnboardViewModel(application, mirroringManager, firmwareManager) as T
    }
}
