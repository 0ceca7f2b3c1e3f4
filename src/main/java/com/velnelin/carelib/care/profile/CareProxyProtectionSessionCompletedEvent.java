/*
 * Event carrying a sender and a CareError result, both passed unchanged to ErrorEventBase; it adds
 * no state of its own.
 */
package com.velnelin.carelib.care.profile;

import com.velnelin.carelib.core.CareError;
import com.velnelin.carelib.core.events.ErrorEventBase;

public class CareProxyProtectionSessionCompletedEvent extends ErrorEventBase {
    public CareProxyProtectionSessionCompletedEvent(Object sender, CareError result) {
        super(sender, result);
    }
}
