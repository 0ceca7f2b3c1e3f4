package com.velnelin.carelib.communication;

/**
 * The state of a {@link Communication}, announced by its PROPERTY_STATUS property-change events.
 */
public enum CommunicationStatus {
    /** Bluetooth is on and there is no link. */
    IDLE,
    SCANNING,
    /** The scan was stopped; IDLE follows. */
    SCANNING_FINISHED,
    CONNECTING,
    CONNECTED,
    /** Connecting again to known devices, over and over until it succeeds or is stopped. */
    RECONNECTING,
    DISCONNECTING,
    /** The link was closed; IDLE follows. */
    DISCONNECTED,
    /** A connection attempt failed; IDLE follows. */
    CONNECTION_FAILED,
    /** The connected device went away; RECONNECTING follows. */
    CONNECTION_LOST,
    /** Bluetooth is off. */
    NO_MEDIUM_ACTIVE,
    /** The device has no Bluetooth. */
    NOT_SUPPORTED
}
