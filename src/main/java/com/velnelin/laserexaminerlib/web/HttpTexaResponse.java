package com.velnelin.laserexaminerlib.web;

/**
 * A failure carries no data, and getData() returns null whenever isSuccess is false. A success may
 * still wrap data that itself reports an error.
 */
public class HttpTexaResponse<T> {
    private T data;
    private boolean isSuccess;

    /**
     * Constructor for a success response
     * @param data the response data
     */
    public HttpTexaResponse(T data) {
        this.isSuccess = true;
        this.data = data;
    }

    /**
     * Constructor for a fail response
     */
    public HttpTexaResponse() {
        this.isSuccess = false;
    }

    /**
     * Get the data of the response
     * @return the data or null if the response is not success
     */
    public T getData() {
        if (this.isSuccess) {
            return data;
        }
        return null;
    }

    /**
     * Check if the response was successful
     * @return true if the response was successful
     */
    public boolean isSuccessful() {
        return isSuccess;
    }
}
