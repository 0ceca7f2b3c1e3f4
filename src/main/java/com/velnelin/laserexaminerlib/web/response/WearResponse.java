/*
 * Carries either a measurement, made of a wear value with its points, or an error code. Each
 * constructor leaves the other side null, so a null error marks a successful measurement.
 */
package com.velnelin.laserexaminerlib.web.response;

import java.util.List;

public class WearResponse {

    public enum Error {
        WEAR_NOT_VALID,
        ANGLE_NOT_VALID
    }

    private Double wear;
    public List<Point> points;
    private Error error;

    public WearResponse(Double wear, List<Point> points) {
        this.wear = wear;
        this.points = points;
        this.error = null;
    }

    public WearResponse(Error error) {
        this.wear = null;
        this.points = null;
        this.error = error;
    }

    public Double getWear() {
        return wear;
    }

    public List<Point> getPoints() {
        return points;
    }

    public Error getError() {
        return error;
    }
}
