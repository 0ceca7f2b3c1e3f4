package com.velnelin.laserexaminerlib.core;

/**
 * Represents the wear procedure type.
 */
public enum WearType {

  /**
   * Disc wear type.
   */
  DISC,

  /**
   * Tyre wear type.
   */
  TYRE;

  private static final int OFFSET_DISK = 272;
  private static final int OFFSET_TYRE = 320;

  private static final int HEIGHT = 256;
  private static final int DEFAULT_HEIGHT = 800;

  // values are returned as a quarter of the constants, to fit in a byte
  byte getOffset() {
    // For example, DISC gives 272 / 4 = 68 and TYRE gives 320 / 4 = 80. Both stay below 128, so
    // the byte cast keeps them positive.
    switch (this) {
      case DISC:
        return (byte) (OFFSET_DISK / 4);
      case TYRE:
        return (byte) (OFFSET_TYRE / 4);
      default:
        return 0;
    }
  }

  byte getHeight() {
    switch (this) {
      case DISC:
      case TYRE:
        // Both types give 256 / 4 = 64. The default branch is reached by no current constant.
        return (byte) (HEIGHT / 4);
      default:
        return (byte) (DEFAULT_HEIGHT / 4);
    }
  }

  @Override
  public String toString() {
    switch (this) {
      case DISC:
        return "disc";
      case TYRE:
        return "tyre";
      default:
        return super.toString();
    }
  }

  public static WearType getType(String wearType) {
    // Same scheme as WearPosition.getPosition: lowercase form or constant name, otherwise
    // IllegalArgumentException.
    switch (wearType) {
      case "disc":
        return DISC;
      case "tyre":
        return TYRE;
      default:
        return WearType.valueOf(wearType);
    }
  }
}
