package com.velnelin.cloud.industry4.models.devices.laserExaminer

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.base.CloudMessageBaseObject
import com.velnelin.cloud.industry4.models.devices.laserExaminer.enums.LaserExaminerProcedureType
import com.velnelin.cloud.industry4.models.enums.MessageType
import com.velnelin.cloud.industry4.models.enums.PayloadType

/**
 * A class that rappresent the result of a [LaserExaminer] measure
 */
data class LaserExaminerPayloadMessage private constructor(

    @SerializedName("sd")
    val startDate: Long,

    @SerializedName("ed")
    val endDate: Long? = null,

    @SerializedName("pr")
    val procedureType: LaserExaminerProcedureType,

    @SerializedName("val")
    val measureData: List<LaserExaminerMeasureData>,

    @SerializedName("vhc")
    val laserExaminerVehicleInfo: LaserExaminerVehicleInfo,

) : CloudMessageBaseObject() {

    /**
     * The generation date for this object
     */
    override val generationDate: Long
        get() = startDate

    /**
     * The object version
     */
    override val version: String
        get() = Version

    /**
     * The message payload type
     */
    override val payloadType: PayloadType
        get() = PayloadType.Report

    /**
     * The message type
     */
    override val messageType: MessageType
        get() = MessageType.LaserExaminerMeasure


    /**
     * The constructor is private, so code outside this class creates messages only through this
     * Builder. Unlike the other fields, the measures can only be added through addMeasure.
     */
    companion object {
        /**
         * A [LaserExaminerPayloadMessage] builder class.
         */
        class Builder {

            /**
             * A timestamp rappresenting the start measure date.
             */
            var startDate: Long? = null

            /**
             * A timestamp rappresenting the end of measure.
             */
            var endDate: Long? = null

            /**
             * The procedure type.
             */
            var procedureType: LaserExaminerProcedureType? = null

            /**
             * The measures array
             */
            private var measureData: MutableList<LaserExaminerMeasureData> = mutableListOf()

            /**
             * The examined [LaserExaminerVehicleInfo].
             */
            var vehicleInfo: LaserExaminerVehicleInfo? = null

            /**
             * Add a new [LaserExaminerMeasureData] into the measure data list.
             */
            fun addMeasure(measure: LaserExaminerMeasureData): Builder {
                // Returns the same builder so calls can be chained. Measures keep the order they
                // were added in, and duplicates are not rejected.
                measureData.add(measure)
                return this
            }

            /**
             * Create a new [LaserExaminerPayloadMessage] class from the values stored into this [Builder]
             *
             * @throws IllegalArgumentException if some values are null. If the measure list has not any element.
             */
            @Throws(IllegalArgumentException::class)
            fun build(): LaserExaminerPayloadMessage {
                // endDate is never checked, so it may stay null. Nothing checks that it comes
                // after startDate.
                if (startDate == null)
                    throw IllegalArgumentException("Start date cannot be null")

                if (procedureType == null)
                    throw IllegalArgumentException("procedure type cannot be null")

                if (vehicleInfo == null)
                    throw IllegalArgumentException("vehicle info be null")

                // Only the count is checked, so a single measure is enough.
                if (measureData.isEmpty())
                    throw IllegalArgumentException("You should provide at least one measure")

                // The message keeps a copy of this builder's list. Measures added later through
                // the same builder don't appear in a message built earlier.
                return LaserExaminerPayloadMessage(
                    startDate = startDate!!,
                    endDate = endDate,
                    procedureType = procedureType!!,
                    measureData = measureData.toList(),
                    laserExaminerVehicleInfo = vehicleInfo!!,
                )
            }
        }
    }
}

/**
 * Every LaserExaminerPayloadMessage reports this value as its version.
 */
private const val Version = "0"
