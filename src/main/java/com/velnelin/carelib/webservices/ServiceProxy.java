package com.velnelin.carelib.webservices;

import com.velnelin.carelib.core.Callback;
import com.velnelin.carelib.webservices.events.BeginProtectionSessionCompletedEvent;

/**
 * The callback of beginProtectionSessionWithHWToken receives a
 * BeginProtectionSessionCompletedEvent carrying the session ID, verification token and error.
 */
public interface ServiceProxy {
    void setSessionID(final String sessionID);

    void clear();

    String getSessionID();

    /**
     * Begins the protection session using the HwToken.
     *
     * @param hwToken the hardware token
     * @param activeDiagnostic the active diagnostic value sent with the request
     * @param x_callback  the block that is responsible for getting the response
     */
    boolean beginProtectionSessionWithHWToken(byte[] hwToken, String activeDiagnostic, Callback<BeginProtectionSessionCompletedEvent> x_callback);
}
