/*
 * Carries the result of beginning a protection session, namely the session ID and verification
 * token, together with the source and error kept by the base event. It is the event type handed to
 * the Callback passed to ServiceProxy.beginProtectionSessionWithHWToken. Both fields are final, so
 * an instance is never altered after it is built.
 */
package com.velnelin.carelib.webservices.events;

import com.velnelin.carelib.core.CareError;
import com.velnelin.carelib.core.events.ErrorEventBase;

@SuppressWarnings("unused")
public class BeginProtectionSessionCompletedEvent extends ErrorEventBase {

    /** FIELDS ***************************************************************************************************************************************** **/

    private final String mSessionID;
    private final String mVerificationToken;

    /** CONSTRUCTORS *********************************************************************************************************************************** **/

    public BeginProtectionSessionCompletedEvent(Object x_source, String x_sessionID, String x_verificationToken, CareError x_error) {
        // The base constructor receives the source and the error first, and only then are the two
        // strings stored.
        super(x_source, x_error);

        mSessionID = x_sessionID;
        // Neither string is checked, so either one may be null as passed in.
        mVerificationToken = x_verificationToken;
    }

    /** EXTERNALLY VISIBLE METHODS ********************************************************************************************************************* **/

    public String getSessionID() {
        return mSessionID;
    }

    public String getVerificationToken() {
        return mVerificationToken;
    }
}
