/*
 * Holds one beam detection, made of a position, a type and an integer score, under the JSON keys
 * pos, tp and score. Instances come only from the nested Builder, whose build checks each field in
 * turn.
 */
package com.velnelin.cloud.industry4.models.devices.elight

import com.google.gson.annotations.SerializedName
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamPosition
import com.velnelin.cloud.industry4.models.devices.elight.enums.ElightBeamType

/**
 * The Class ElightBeamDetection. It contains all the data related to a beam detection
 * @param ---> eLightBeamPosition
 * @param ---> eLightBeamType
 * @param ---> score
 */
data class ElightBeamDetection private constructor(
        @SerializedName("pos")
        val eLightBeamPosition: ElightBeamPosition,

        @SerializedName("tp")
        val eLightBeamType: ElightBeamType,

        @SerializedName("score")
        val score: Int
) {

    companion object {
        /**
         * Callers reach it as ElightBeamDetection.Companion.Builder. Its fields stay set after
         * build, so one builder can produce several detections if fields are changed between
         * calls.
         */
        class Builder {
            var eLightBeamPosition: ElightBeamPosition? = null
            var eLightBeamType: ElightBeamType? = null
            var score: Int? = null

            fun build(): ElightBeamDetection {
                // Position is checked first, then type, then score, so a builder with only score
                // set fails with the position message; a score of 0 counts as set and passes.
                return ElightBeamDetection(
                        eLightBeamPosition = eLightBeamPosition ?: throw IllegalArgumentException("eLight beam position cannot be null"),
                        eLightBeamType = eLightBeamType ?: throw IllegalArgumentException("eLight beam type cannot be null"),
                        score = score ?: throw IllegalArgumentException("score cannot be null")
                )
            }
        }
    }

}
