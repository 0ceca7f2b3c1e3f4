/*
 * Describes a device's system information, which Gson writes under the short keys given by each
 * @SerializedName. The constructor is private, so instances come only from the nested Builder: the
 * caller sets the builder's properties, then calls build(). build() checks the two required values
 * and copies every property into a new DeviceSystemInfo. All fields are var, so a built object can
 * still be changed afterwards.
 */
package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.enums.PlatformType

/**
 * Device's Information. Contains the data provided as
 * payload for the System Information Request
 */
data class DeviceSystemInfo private constructor(
    @SerializedName("dt")
    var deviceType:        String,
    @SerializedName("ptf")
    var platformType:      PlatformType,
    @SerializedName("osv")
    var operativeSystemVersion: String,
    @SerializedName("lng")
    var language:          String,
    @SerializedName("os")
    var operativeSystem:   String = "Android",
    @SerializedName("hti")
    var ipAddress:         String? = null,
    @SerializedName("vsw")
    var softwareVersion:   String? = null,
    @SerializedName("lg")
    var softwareLogo:      Int? =  null,
    @SerializedName("cl")
    var softwareColor:     Int? =  null,
    @SerializedName("hk")
    var hardwareKey:       String? = null,
    @SerializedName("sn")
    var serialNumber:      String? = null) {

    /**
     * Concrete Builder for DeviceSystemInfo Class.
     * Note: operativeSystemVersion and language are mandatory
     * and must be set before calling build().
     */
    companion object {

        /**
         * Each build() makes a new object from the builder's current values, so one builder can be
         * reused, for example after changing only language.
         */
        class Builder {

            // Everything the device has to say about himself
            var deviceType:         String = "SMP"
            /**
             * These defaults (platform Android, deviceType "SMP" above, operativeSystem "Android"
             * below) are used unless the caller overwrites them.
             */
            var platformType:       PlatformType = PlatformType.Android
            var operativeSystemVersion: String? = null
            var language:           String? = null
            var operativeSystem:    String = "Android"
            var ipAddress:          String? = null
            var softwareVersion:    String? = null
            var softwareLogo:       Int? = null
            var softwareColor:      Int? = null
            var hardwareKey:        String? = null
            var serialNumber:       String? = null

            /**
             * Throws IllegalArgumentException when operativeSystemVersion or language is null; the
             * optional fields pass through unchanged, even when null.
             */
            fun build(): DeviceSystemInfo {
                // The OS version is checked first, so when both values are missing the error names
                // only the OS version.
                val osv = this.operativeSystemVersion ?: throw IllegalArgumentException("Operative system version cannot be null")
                val lng = this.language ?: throw IllegalArgumentException("Language version cannot be null")

                // Every other parameter also now has it's own value
                return DeviceSystemInfo(
                    deviceType = deviceType,
                    platformType = platformType,
                    operativeSystemVersion = osv,
                    language = lng,
                    operativeSystem = operativeSystem,
                    ipAddress = ipAddress,
                    softwareVersion = softwareVersion,
                    softwareLogo = softwareLogo,
                    softwareColor = softwareColor,
                    hardwareKey = hardwareKey,
                    serialNumber = serialNumber)
            }
        }
    }
}
