package com.velnelin.cloud.industry4.models.devices.laserExaminer

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerMasterType
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerMeasureResult
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerTirePosition

/**
 * A class that rappresents a measure taken by a [LaserExaminer]
 */
data class LaserExaminerMeasureData private constructor(

        @SerializedName("mt")
        val masterType: LaserExaminerMasterType,

        @SerializedName("md")
        val timestamp: Long,

        @SerializedName("lim")
        val limit: Float,

        @SerializedName("pos")
        val tyrePosition: LaserExaminerTirePosition,

        @SerializedName("val")
        val value: Float,

        @SerializedName("res")
        val result: LaserExaminerMeasureResult,
) {
    /**
     * The constructor is private, so code outside this class creates instances only through this
     * Builder.
     */
    companion object {
        /**
         * A [LaserExaminerMeasureData] builder class.
         */
        class Builder {
            /**
             * The master type of the measured vehicle.
             */
            var masterType: LaserExaminerMasterType? = null

            /**
             * The timestamp of the measure
             */
            var timestamp: Long? = null

            /**
             * The limit of the measurement
             */
            var limit: Float? = null

            /**
             * The positon of the tyre where this measurenment has been taken
             */
            var tyrePosition: LaserExaminerTirePosition? = null

            /**
             * The value of the measurement.
             */
            var value: Float? = null

            /**
             * The result of the measure.
             */
            var result: LaserExaminerMeasureResult? = null

            /**
             * Create a new [LaserExaminerMeasureData] class from the values stored into this [Builder]
             *
             * @throws IllegalArgumentException if some values are null.
             */
            @Throws(IllegalArgumentException::class)
            fun build(): LaserExaminerMeasureData {
                // The checks run in field order, so the exception names only the first missing
                // value even when several are missing.
                if (masterType == null)
                    throw IllegalArgumentException("Master type cannot be null")

                if (timestamp == null)
                    throw IllegalArgumentException("Timestamp cannot be null")

                if (limit == null)
                    throw IllegalArgumentException("Limit cannot be null")

                if (tyrePosition == null)
                    throw IllegalArgumentException("Tyre position cannot be null")

                if (value == null)
                    throw IllegalArgumentException("Measure value cannot be null")

                if (result == null)
                    throw IllegalArgumentException("Measure result cannot be null")

                // These `!!` cannot fail, because every value was checked just above. They are
                // still needed because mutable properties are not smart-cast to non-null.
                return LaserExaminerMeasureData(
                        masterType = masterType!!,
                        timestamp = timestamp!!,
                        limit = limit!!,
                        tyrePosition = tyrePosition!!,
                        value = value!!,
                        result = result!!
                )
            }
        }
    }
}
