package com.velnelin.laserexaminerlib.core;

/**
 * It contains the information about the current iteration of a wear procedure.
 */
public class WearProcedureIteration {

  /**
   * Identify how many iterations to ask to the device.
   */
  public int iterations;

  /**
   * Identify the current iteration.
   */
  public int currentIteration;

  /**
   * It defines the type of the wear which is processing.
   */
  public WearType wearType;

  /**
   * It defines the position of the wear.
   */
  public WearPosition wearPosition;

  /**
   * Instantiates a new Wear procedure iteration.
   *
   * @param iterations   the number of iterations
   * @param wearType     the type of the wear
   * @param wearPosition the position of the wear
   */
  public WearProcedureIteration(int iterations, WearType wearType,
                                WearPosition wearPosition) {
    this.iterations = iterations;
    // Counting starts at 0. incrementIteration does not stop at iterations.
    this.currentIteration = 0;
    this.wearType = wearType;
    this.wearPosition = wearPosition;
  }

  /**
   * Instantiates a new Wear procedure iteration with not valid parameters.
   */
  public WearProcedureIteration() {
    // -1 and nulls mark an unset iteration, which isSet reports as false.
    this.iterations = -1;
    this.currentIteration = -1;
    this.wearType = null;
    this.wearPosition = null;
  }

  /**
   * Increments currentIteration
   */
  public void incrementIteration() {
    currentIteration++;
  }

  /**
   * Check if this {@link WearProcedureIteration} is set with its parameters.
   *
   * @return true is set with its parameters, otherwise false.
   */
  public boolean isSet() {
    // iterations is not checked; only currentIteration and the two nulls decide.
    return currentIteration != -1 && wearType != null && wearPosition != null;
  }
}
