/*
 * Holds one unlock code string, set once at construction.
 */
package com.velnelin.laserexaminerlib.web.response;

public class UnlockResponse {

    private String code;

    public UnlockResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
