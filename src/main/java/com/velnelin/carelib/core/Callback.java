package com.velnelin.carelib.core;

/**
 * Receives the event that completes an asynchronous request.
 */
public interface Callback<T> {
    void onCompleted(T event);
}
