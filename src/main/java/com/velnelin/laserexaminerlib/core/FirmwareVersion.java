/*
 * Immutable major.minor firmware version, compared part by part as numbers, so 1.1042 sorts before
 * 1.1060 and 1.999 before 2.0. equals and hashCode use the same two ints, and toString gives back
 * the form fromString reads.
 */
package com.velnelin.laserexaminerlib.core;

/**
 * Firmware version of the instrument, written "major.minor" (for example "1.1060") and ordered by
 * major, then minor.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {

    private final int major;
    private final int minor;

    public FirmwareVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Parses "major.minor"; anything else gives null.
     */
    public static FirmwareVersion fromString(String version) {
        if (version == null) {
            return null;
        }
        // Trims, then splits on a literal dot: "1.1060" gives two parts, while "1", "1." and
        // "1.2.3" give one, one and three and return null.
        String[] parts = version.trim().split("\\.");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new FirmwareVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public int compareTo(FirmwareVersion other) {
        if (major != other.major) {
            // Major decides alone when it differs; Integer.compare avoids the overflow that
            // subtraction could cause.
            return Integer.compare(major, other.major);
        }
        return Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FirmwareVersion)) {
            return false;
        }
        FirmwareVersion other = (FirmwareVersion) o;
        return major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
