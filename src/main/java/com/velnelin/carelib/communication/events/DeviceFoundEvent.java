/*
 * Carries one filter-accepted DeviceInfo to the discovery listeners; Communication passes itself
 * as the source.
 */
package com.velnelin.carelib.communication.events;

import com.velnelin.carelib.communication.DeviceInfo;

import java.util.EventObject;

public class DeviceFoundEvent extends EventObject {
    private final DeviceInfo mDeviceInfo;

    public DeviceFoundEvent(Object source, DeviceInfo deviceInfo) {
        super(source);
        mDeviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}
