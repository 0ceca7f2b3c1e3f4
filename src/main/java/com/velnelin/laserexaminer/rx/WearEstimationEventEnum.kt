/*
 * The kinds of wear notification stored in WearEstimationEvent.event, chosen in LaserExaminerRx
 * from the wear delegate callbacks.
 */
package com.velnelin.laserexaminer.rx

enum class WearEstimationEventEnum {

    READY,
    PHOTO_STARTED,
    PHOTO_PROGRESS,
    PHOTO_COMPLETED,
    SINGLE_WEAR_OBTAINED,
    WEAR_OBTAINED,
    BLUETOOTH_ERROR,
    USB_LINKED,
    PHOTO_INVALID,
    NETWORK_ERROR,
    PROCEDURE_STOPPED

}
