package com.velnelin.laserexaminerlib.core.mock.firmware;

/**
 * Possible mock events during the firmware upload.
 */
public enum FirmwareMockProcedureEnum {
    /**
     * Each constant selects one branch of FirmwareManagerMock.executeFirmwareProcedure.
     */
    COMPLETED,
    USB_NOT_LINKED,
    ERROR
}
