package com.velnelin.carelib.core.events;

import com.velnelin.carelib.core.CareError;

import java.util.EventObject;

/**
 * An event from its source that carries the request's error.
 */
public class ErrorEventBase extends EventObject {
    private final CareError mError;

    public ErrorEventBase(Object source, CareError error) {
        super(source);
        mError = error;
    }

    public CareError getError() {
        return mError;
    }
}
