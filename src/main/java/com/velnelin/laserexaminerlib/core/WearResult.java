package com.velnelin.laserexaminerlib.core;

import com.velnelin.laserexaminerlib.web.response.Point;
import com.velnelin.laserexaminerlib.web.response.WearResponse;

import java.util.List;

public class WearResult {
  public Double wear = null;
  public List<Point> points;
  public WearType wearType;
  public WearPosition wearPosition;

  // index of the wear estimation
  public int wearIndex;

  /**
   * Returns null when the response has an error, or when wear is missing or NaN. Callers must
   * check for null before reading the fields.
   */
  static WearResult fromWearResponse(WearResponse wearResponse, WearType wearType, WearPosition wearPosition, int wearIndex) {
    // check if an error occurred during the wear estimation
    if (wearResponse.getError() != null) {
      return null;
    }

    Double wear = wearResponse.getWear();
    // wear can be a NaN value
    if (wear == null || Double.isNaN(wear)) {
      return null;
    }
    WearResult wearResult = new WearResult();
    wearResult.wear = wear;
    wearResult.points = wearResponse.getPoints();
    wearResult.wearType = wearType;
    wearResult.wearPosition = wearPosition;
    wearResult.wearIndex = wearIndex;
    return wearResult;
  }
}
