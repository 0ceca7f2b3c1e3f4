package com.velnelin.carelib.communication;

/**
 * A Bluetooth device by its name (null when it reports none) and its address, which identifies it.
 */
public class DeviceInfo {
    private final String mName;
    private final String mAddress;

    public DeviceInfo(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceInfo && mAddress.equals(((DeviceInfo) other).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public String toString() {
        return mName + " (" + mAddress + ")";
    }
}
