/*
 * Identifies a wear estimate by wear type and position, with value equality, a matching hash, an
 * ordering over both fields, and a hyphen-joined string form that getReferenceFromString reads.
 */
package com.velnelin.laserexaminer.model

import com.velnelin.laserexaminerlib.core.WearPosition
import com.velnelin.laserexaminerlib.core.WearType

class WearEstimateReference(
    val wearType: WearType,
    val position: WearPosition
) : Comparable<WearEstimateReference> {

    override fun toString(): String {
        return wearType.toString() + "-" + position.toString()
    }

    override fun equals(other: Any?): Boolean {
        val reference = other as? WearEstimateReference
        return reference != null &&
                this.wearType == reference.wearType &&
                this.position == reference.position
    }

    override fun compareTo(other: WearEstimateReference): Int {
        return if (this.equals(other))
            0
        else if (wearType > other.wearType || wearType >= other.wearType && position > other.position)
            1
        else
            -1
    }

    override fun hashCode(): Int {
        var result = wearType.hashCode()
        // Combines both fields, so equal references hash alike, as HashMap and HashSet keys need.
        result = 31 * result + position.hashCode()
        return result
    }

    companion object {
        fun getReferenceFromString(string: String): WearEstimateReference? {
            val split = string.split(
                "-"
            )
            // Exactly two parts are needed, so "A-B-C", with three parts, gives null.
            if (split.size == 2) {
                val type =
                    WearType.getType(split[0])
                val position =
                    WearPosition.getPosition(split[1])
                // A part that neither lookup matches also gives null.
                if (type != null && position != null)
                    return WearEstimateReference(
                        type,
                        position
                    )
            }

            return null
        }
    }
}
