/*
 * Holds one beam command record, and Gson maps its fields to the short JSON keys sd, ed, cmd, act
 * and res. The constructor is private, so Kotlin code builds instances through the nested Builder:
 * it sets the fields and then calls build, which rejects any field left unset.
 */
package com.velnelin.cloud.industry4.models.devices.elight

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamCommandResult
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamCommandStatus

/**
 * The Class ElightBeamCommand. It contains all the data related to a beam command
 * @param ---> startDate
 * @param ---> endDate
 * @param ---> commandType
 * @param ---> commandStatus
 * @param ---> commandResult
 */
data class ElightBeamCommand private constructor(

        @SerializedName("sd")
        val startDate: Long,

        @SerializedName("ed")
        val endDate: Long,

        @SerializedName("cmd")
        val commandType: Int,

        @SerializedName("act")
        val commandStatus: ElightBeamCommandStatus,

        @SerializedName("res")
        val commandResult: ElightBeamCommandResult
) {

    companion object {
        /**
         * Because it is declared inside the companion object, Kotlin callers name it
         * ElightBeamCommand.Companion.Builder; its properties are nullable only so that unset ones
         * can be detected.
         */
        class Builder {
            var startDate: Long? = null
            var endDate: Long? = null
            var commandType: Int? = null
            var commandStatus: ElightBeamCommandStatus? = null
            var commandResult: ElightBeamCommandResult? = null

            fun build(): ElightBeamCommand {
                // Named arguments are evaluated in written order, so the first null decides the
                // message: with startDate set and both endDate and commandType null, build throws
                // "End date cannot be null".
                return ElightBeamCommand(
                        startDate = startDate ?: throw IllegalArgumentException("Start date cannot be null"),
                        endDate = endDate ?: throw IllegalArgumentException("End date cannot be null"),
                        commandType =  commandType ?: throw IllegalArgumentException("Command type cannot be null"),
                        commandStatus = commandStatus ?: throw IllegalArgumentException("Command status cannot be null"),
                        commandResult = commandResult ?: throw IllegalArgumentException("Command Result cannot be null")
                )


            }
        }
    }

}
