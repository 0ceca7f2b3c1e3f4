/*
 * Holds one scripted wear iteration for the mock manager: the result to report, and the event that
 * decides whether a download runs and how the procedure ends.
 */
package com.velnelin.laserexaminerlib.core.mock.mirroring;

import com.velnelin.laserexaminerlib.core.WearResult;

public class WearMock {

    public WearResult wearResult;
    public WearProcedureMockEvent mockEvent;

    public WearMock(WearResult wearResult, WearProcedureMockEvent mockEvent) {
        this.wearResult = wearResult;
        this.mockEvent = mockEvent;
    }

    /**
     * Returns false for BLUETOOTH_ERROR and USB_LINKED, which end a procedure before any photo
     * download.
     */
    boolean isPhotoDownloadCorrect() {
        return mockEvent != WearProcedureMockEvent.BLUETOOTH_ERROR && mockEvent!=WearProcedureMockEvent.USB_LINKED;
    }

    boolean isCorrect() {
        return mockEvent == WearProcedureMockEvent.COMPLETED;
    }
}
