package com.velnelin.laserexaminer.app.splash

import com.velnelin.laserexaminer.db.LeDB
import com.velnelin.laserexaminer.db.company.Company
import com.velnelin.laserexaminer.db.company.CompanyRepository
import com.velnelin.laserexaminer.db.device.DeviceNameSharedPreferences
import com.velnelin.laserexaminer.db.device.LEDevice
import com.velnelin.laserexaminer.db.device.LEDeviceRepository

/**
 * The device, its company and the saved device name together make manageAppContext treat the mock
 * device as known.
 */
private fun insertMockDevice(activity: SplashActivity, leDeviceRepository: LEDeviceRepository, dbInstance: LeDB)
{
    //Insert mocked item
    val mockLEDevice = LEDevice.mockLEDevice
    // This inserts a separate mockLEDevice value, so the stored name matches the inserted
    // row only if that factory returns the same ssid each time.
    leDeviceRepository.insertNewDevice(LEDevice.mockLEDevice)

    //Insert the relative company
    val companyRepository = CompanyRepository.getInstance(dbInstance.companyDao())
    companyRepository.insertCompany(Company.mockedCompany)

    //Set mocked device for shared preferences
    DeviceNameSharedPreferences.setDeviceName(activity.application, mockLEDevice.ssid)
}
