package com.velnelin.laserexaminerlib.core.mock;

/**
 * Possible mock events during the setup configuration procedure.
 */
public enum SetupProcedureMockEvent {
    COMPLETED,
    BLUETOOTH_ERROR,
    USB_LINKED,
    LOCKED,
    NETWORK_ERROR
}
