package com.velnelin.carelib.core;

/**
 * Thrown by the library when a request can't be carried out in the current state.
 */
public class CareLibException extends Exception {
    public CareLibException(String message) {
        super(message);
    }
}
