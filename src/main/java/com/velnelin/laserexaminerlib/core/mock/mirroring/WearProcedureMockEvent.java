/*
 * These are the scripted outcomes of one wear iteration, each mapped to the ProcedureOutput of the
 * same name.
 */
package com.velnelin.laserexaminerlib.core.mock.mirroring;

public enum WearProcedureMockEvent {
    COMPLETED,
    BLUETOOTH_ERROR,
    USB_LINKED,
    NETWORK_ERROR,
    PHOTO_INVALID,
}
