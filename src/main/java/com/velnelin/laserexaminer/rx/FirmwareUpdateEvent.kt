/*
 * Stages and failure outcomes reported during a firmware update.
 */
package com.velnelin.laserexaminer.rx

enum class FirmwareUpdateEvent {
    OFF,
    UPLOAD_STARTED,
    UPLOAD_COMPLETED,
    RECONNECTING,
    COMPLETED,
    DEVICE_LOCKED,
    USB_NOT_LINKED,
    PROCEDURE_ERROR
}
