/*
 * Immutable pair of a final wear value and its three-level status, set once in the constructor and
 * exposed through getters only.
 */
package com.velnelin.laserexaminerlib.web.response;

public class FinalWearResponse {

    public enum Status {
        OK,
        WARNING,
        DANGER
    }

    private double wear;
    private Status status;

    public FinalWearResponse(double wear, Status status) {
        this.wear = wear;
        this.status = status;
    }

    public double getWear() {
        return wear;
    }

    public Status getStatus() {
        return status;
    }
}
