/*
 * States of a wear procedure: on and off, setup, photo and wear steps, their network, Bluetooth
 * and invalid-photo errors, restart, and completion.
 */
package com.velnelin.laserexaminer.model

enum class WearProcedureStatusEnum {
    OFF,
    ON,
    SETUP_IN_PROGRESS,
    SETUP_LINKED,
    SETUP_NETWORK_ERROR,
    SETUP_LOCKED,
    SETUP_ERROR,
    PHOTO_WAIT,
    WEAR_IN_PROGRESS,
    PHOTO_BLUETOOTH_ERROR,
    PHOTO_LINKED,
    PHOTO_INVALID,
    WEAR_NETWORK_ERROR,
    FINAL_WEAR_NETWORK_ERROR,
    RESTART_PROCEDURE,
    COMPLETED
}
