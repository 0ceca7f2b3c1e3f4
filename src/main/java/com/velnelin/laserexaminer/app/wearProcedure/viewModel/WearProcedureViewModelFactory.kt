package com.velnelin.laserexaminer.app.wearProcedure.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.velnelin.carelib.communication.Communication
import com.velnelin.laserexaminer.LEApplication
import com.velnelin.laserexaminer.industry4.Industry4Manager
import com.velnelin.laserexaminer.model.WearProcedureType
import com.velnelin.laserexaminer.rx.LaserExaminerRx
import com.velnelin.laserexaminerlib.web.HttpTexaService

/**
 * Holds the arguments the view model needs at construction.
 */
class WearProcedureViewModelFactory(
    private val application: LEApplication,
    private val deviceName: String,
    private val delegate: WearProcedureViewModelDelegate,
    private val wearProcedureType: WearProcedureType,
    private val industry4Manager: Industry4Manager,
    private val laserExaminerRx: LaserExaminerRx,
    private val communication: Communication,
    private val httpTexaService: HttpTexaService
) : ViewModelProvider.Factory {

    /**
     * modelClass is never read: every call builds a new WearProcedureViewModel from the held
     * arguments and casts it unchecked to T, so only request that class through this factory.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return WearProcedureViewModel(
            application,
            deviceName,
            delegate,
            wearProcedureType,
            industry4Manager,
            laserExaminerRx,
            communication,
            httpTexaService
        ) as T
    }
}
