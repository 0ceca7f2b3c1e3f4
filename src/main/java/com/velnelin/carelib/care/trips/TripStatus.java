/*
 * Four trip states, with Undef as the first, ordinal-zero constant.
 */
package com.velnelin.carelib.care.trips;

public enum TripStatus {
    Undef,
    Searching,
    InProgress,
    Ended
}
