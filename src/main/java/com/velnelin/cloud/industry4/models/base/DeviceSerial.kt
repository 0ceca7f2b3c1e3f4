package com.velnelin.cloud.industry4.models.base

import com.google.gson.annotations.SerializedName

/**
 * Device's Serial. The device type is made of
 * the first 3 characters of the Serial Number.
 *
 * Device also provide the Serial Number of the device,
 * and its firmware version, if any.
 */
data class DeviceSerial private constructor(
    @SerializedName("dt")   val deviceType:         String,
    @SerializedName("sn")   val serialNumber:       String,
    @SerializedName("vfw")
    var firmwareVersion:  String? = null
) {
    /**
     * Concrete Builder for DeviceSerial Class
     */
    companion object {
        /**
         * build() overwrites deviceType from the serial number, so any value set on it beforehand
         * is ignored.
         */
        class Builder {

            // Device Type (automatically retrieved from Serial Number)
            var deviceType: String? = null
            // Serial Number
            var serialNumber: String? = null
            // Firmware's Version, if any
            var firmwareVersion: String? = null

            /**
             * Method used to permit a style typical
             * for the build pattern.
             *
             * @return a valid DeviceSerial object, or an
             * exception if correct parameters aren't set.
             */
            fun build(): DeviceSerial {
                // serialNumber is mandatory. It must have at least 3 characters, or substring
                // throws StringIndexOutOfBoundsException; "ABC1234" gives device type "ABC".
                val sn = this.serialNumber ?: throw IllegalArgumentException("Serial Number cannot be null")
                // Retrieving the Device Type from Serial Number
                this.deviceType = sn.substring(0, 3)

                // Both !! are safe here: serialNumber was checked just above and deviceType was
                // assigned from it.
                return DeviceSerial(
                    deviceType = this.deviceType!!,
                    serialNumber = this.serialNumber!!,
                    firmwareVersion = this.firmwareVersion)
            }
        }
    }
}
