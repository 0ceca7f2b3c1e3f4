package com.velnelin.carelib.communication;

import com.velnelin.carelib.communication.events.DeviceFoundEvent;

import java.util.EventListener;

public interface DeviceDiscoveryListener extends EventListener {
    /** A scan found a device that the filter accepts. */
    void onDeviceFound(DeviceFoundEvent evt);
}
