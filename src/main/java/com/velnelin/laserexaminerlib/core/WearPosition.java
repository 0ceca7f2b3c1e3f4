/*
 * Names four wear positions and maps each to and from a lowercase underscore string. getPosition
 * undoes toString, and the boolean checks split the positions into front or rear and left or
 * right.
 */
package com.velnelin.laserexaminerlib.core;

/**
 * Represents the enumeration for the wear position.
 */
public enum WearPosition {
  FRONT_LEFT, FRONT_RIGHT, REAR_LEFT, REAR_RIGHT;

  @Override
  public String toString() {
    switch (this) {
      case FRONT_LEFT:
        return "front_left";
      case FRONT_RIGHT:
        return "front_right";
      case REAR_LEFT:
        return "rear_left";
      case REAR_RIGHT:
        return "rear_right";
      default:
        return super.toString();
    }
  }

  /**
   * Accepts the lowercase forms first, then the constant names, so "rear_left" and "REAR_LEFT"
   * both give REAR_LEFT. Any other string throws IllegalArgumentException from valueOf, and null
   * throws NullPointerException at the switch.
   */
  public static WearPosition getPosition(String wearPosition) throws IllegalArgumentException {
    switch (wearPosition) {
      case "front_left":
        return FRONT_LEFT;
      case "front_right":
        return FRONT_RIGHT;
      case "rear_left":
        return REAR_LEFT;
      case "rear_right":
        return REAR_RIGHT;
      default:
        return WearPosition.valueOf(wearPosition);
    }
  }

  public boolean isRear() {
    return (this == REAR_LEFT) || (this == REAR_RIGHT);
  }

  public boolean isFront() {
    return (this == FRONT_LEFT) || (this == FRONT_RIGHT);
  }

  public boolean isLeft() {
    return (this == FRONT_LEFT) || (this == REAR_LEFT);
  }

  public boolean isRight() {
    return (this == FRONT_RIGHT) || (this == REAR_RIGHT);
  }
}
