package com.velnelin.laserexaminerlib.core;

/**
 * Firmware version of the instrument, written "major.minor" (for example "1.1060"). Versions
 * compare by major, then minor.
 */
public class FirmwareVersion implements Comparable<FirmwareVersion> {
  private final int major;
  private final int minor;

  public FirmwareVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  /**
   * Parses the form that toString writes; returns null for any other text.
   */
  public static FirmwareVersion fromString(String value) {
    String[] parts = value.trim().split("\\.");
    if (parts.length != 2) {
      return null;
    }
    try {
      return new FirmwareVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public int compareTo(FirmwareVersion other) {
    return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof FirmwareVersion && compareTo((FirmwareVersion) other) == 0;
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
