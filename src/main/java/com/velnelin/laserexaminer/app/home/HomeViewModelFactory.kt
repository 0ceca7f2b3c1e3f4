/*
 * Supplies HomeViewModel's constructor arguments, the application and GdprAPI, to
 * ViewModelProvider; the requested modelClass is not checked before the cast to T.
 */
package com.velnelin.laserexaminer.app.home

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velnelin.laserexaminer.gdpr.GdprAPI

class HomeViewModelFactory(
    private val application: Application,
    private val gdprAPI: GdprAPI
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return HomeViewModel(application, gdprAPI) as T
    }
}
