/*
 * Default values and allowed ranges for disc and tyre wear limits. The rear disc default is 0.3
 * below the front, about 0.8, and the tyre default equals its minimum.
 */
package com.velnelin.laserexaminer.utils

object WearUtils {
    const val MIN_DISC_WEAR_LIMIT = 0.1F
    const val MAX_DISC_WEAR_LIMIT = 3F
    const val DEFAULT_FRONT_DISC_WEAR_LIMIT = 1.1F
    const val DEFAULT_REAR_DISC_WEAR_LIMIT = DEFAULT_FRONT_DISC_WEAR_LIMIT - 0.3F

    const val DEFAULT_TYRE_WEAR_LIMIT = 1.6F
    const val MIN_TYRE_WEAR_LIMIT = 1.6F
    const val MAX_TYRE_WEAR_LIMIT = 6F
}
