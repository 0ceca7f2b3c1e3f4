package com.velnelin.laserexaminerlib.core.mock.calibration;

/**
 * Possible mock events during the calibration procedure.
 */
public enum CalibrationProcedureMockEvent {
    /**
     * Of these, only BLUETOOTH_ERROR and USB_LINKED get their own callback, and only when a stop
     * is requested.
     */
    COMPLETED,
    BLUETOOTH_ERROR,
    USB_LINKED,
    NETWORK_ERROR,
    PHOTO_INVALID,
}
