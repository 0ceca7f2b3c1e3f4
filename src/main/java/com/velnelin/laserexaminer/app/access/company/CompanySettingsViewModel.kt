/*
 * Links the company screen to the database by getting the shared LeDB and CompanyRepository and
 * exposing the repository's company LiveData. setCompany writes on the IO dispatcher, inserting
 * when that LiveData has no value yet and otherwise calling updateDevice.
 */
package com.velnelin.laserexaminer.app.access.company

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompanySettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val companyRepository: CompanyRepository
    internal val company: LiveData<Company>

    init {
        val db = LeDB.getInstance(application)
        companyRepository = CompanyRepository.getInstance(db.companyDao())
        company = companyRepository.company
    }

    fun setCompany(company: Company) {
        viewModelScope.launch(Dispatchers.IO) {
            // Uses the last emitted value, so before the first load arrives it reads null and an
            // insert is chosen.
            if (companyRepository.company.value == null) {
                companyRepository.insertCompany(company)
            } else {
                companyRepository.updateDevice(company)
            }
        }
    }
}
