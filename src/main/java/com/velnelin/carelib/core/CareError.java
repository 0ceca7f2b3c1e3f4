package com.velnelin.carelib.core;

/**
 * The outcome of a request: one of the codes of {@link com.velnelin.carelib.care.CareErrorCode}.
 */
public class CareError {
    private final int mCode;

    public CareError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
