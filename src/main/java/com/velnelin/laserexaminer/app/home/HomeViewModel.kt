/*
 * Holds the home screen's data and the GDPR check. On creation it takes company and device
 * LiveData from repositories built on the LeDB singleton, and saveCompany inserts on the IO
 * dispatcher. checkGdpr asks GdprSharedPreferences whether a call is allowed for the device,
 * cancels any pending call, sends a new one through the injected GdprAPI and, when a successful
 * reply carries a URL, passes it to the GdprDelegate that is set. A delegate stays set until
 * removeGdprDelegate clears it.
 */
package com.velnelin.laserexaminer.app.home

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository
import com.velnelin.laserexaminer.gdpr.GdprAPI
import com.velnelin.laserexaminer.gdpr.GdprRequest
import com.velnelin.laserexaminer.gdpr.GdprResponse
import com.velnelin.laserexaminer.gdpr.GdprSharedPreferences
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeViewModel(
    application: Application,
    private val gdprAPI: GdprAPI
) : AndroidViewModel(application) {

    companion object {
        private val TAG = HomeViewModel::class.java.simpleName
    }

    private val companyRepository: CompanyRepository
    private var gpdrDelegate: GdprDelegate? = null

    /**
     * Only the latest call is kept, which is what cancelGdpr and a new checkGdpr cancel.
     */
    private var currentCall: Call<GdprResponse>? = null

    internal val company: LiveData<Company>
    internal val devices: LiveData<List<LEDevice>>

    init {
        val leDB = LeDB.getInstance(application)
        companyRepository = CompanyRepository.getInstance(leDB.companyDao())
        company = companyRepository.company

        val devicesRepository = LEDeviceRepository.getInstance(leDB.leDeviceDao())
        devices = devicesRepository.allDevices
    }

    fun saveCompany(company: Company) {
        // The job belongs to viewModelScope and is cancelled when the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            companyRepository.insertCompany(company)
        }
    }

    /*------------------------------------ GDPR ------------------------------------*/

    fun setGdprDelegate(gpdrDelegate: GdprDelegate) {
        this.gpdrDelegate = gpdrDelegate
    }

    fun removeGdprDelegate() {
        this.gpdrDelegate = null
    }

    fun cancelGdpr() {
        currentCall?.cancel()
    }

    fun checkGdpr(deviceName: String) {
        // The preference check decides per device name whether a call may be made now; the date it
        // is based on is written below only after an HTTP success.
        if (GdprSharedPreferences.canCallGdpr(getApplication(), deviceName)) {
            // Cancelling first leaves at most one request in flight.
            cancelGdpr()

            // The request body is built from the device name and the default locale.
            currentCall = gdprAPI.get(GdprRequest(deviceName, Locale.getDefault()).bodyString)
            Log.d(TAG, "Try to call Gdpr API")
            currentCall?.enqueue(object : Callback<GdprResponse> {
                override fun onResponse(call: Call<GdprResponse>, response: Response<GdprResponse>) {
                    if (response.isSuccessful) {
                        // The date is recorded for any successful HTTP reply, even when the body
                        // itself reports failure.
                        GdprSharedPreferences.setLastGdprCallDate(getApplication(), deviceName)

                        val gdprResponse = response.body()
                        if (gdprResponse?.isSuccessful == true) {
                            Log.d(TAG, "Gdpr API call with success")

                            val url = gdprResponse.url
                            // A successful reply without a url means nothing needs showing, so the
                            // delegate is not called.
                            if (url != null) {
                                Log.d(TAG, "GDPR - url received = $url")
                                // Retrofit delivers callbacks on Android's main thread by default,
                                // so the delegate can update the UI directly.
                                gpdrDelegate?.onGdprUrl(deviceName, url)
                            } else {
                                Log.d(TAG, "GDPR - already accepted")
                            }
                        } else if (gdprResponse != null) {
                            if (gdprResponse.errorString != null) {
                                Log.e(TAG, "GDPR error: " + gdprResponse.errorString)
                            }
                        } else {
                            Log.e(TAG, "GDPR error")
                        }
                    } else {
                        Log.e(TAG, "GDPR error: " + response.message())
                    }
                }

                // Network errors and calls cancelled by cancelGdpr both end here and are only
                // logged.
                override fun onFailure(call: Call<GdprResponse>, t: Throwable) {
                    Log.e(TAG, "GDPR error: " + t.message)
                }
            })
        } else {
            Log.d(TAG, "GDPR will not be called")
        }
    }
}
