/*
 * Kinds of wear procedure: fast check, disc brake or tyre tread.
 */
package com.velnelin.laserexaminer.model

enum class WearProcedureType {
    FAST_CHECK,
    DISC_BRAKE,
    TYRE_TREAD
}
