/*
 * Setup states sent on setupWearProcedureSubject, one for each setup delegate callback.
 */
package com.velnelin.laserexaminer.rx

enum class SetupWearProcedureEnum {

    STARTED,
    COMPLETED,
    BLUETOOTH_ERROR,
    USB_LINKED,
    LOCKED,
    NETWORK_ERROR,

}
