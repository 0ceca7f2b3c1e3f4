package com.velnelin.carelib.communication;

/**
 * Chooses the devices that a scan reports.
 */
public interface DeviceFilter {
    boolean isValidDevice(DeviceInfo device);
}
