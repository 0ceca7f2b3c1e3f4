/*
 * Contract for starting a protection session whose completion is delivered through a callback.
 */
package com.velnelin.carelib.care.profile;

import com.velnelin.carelib.core.Callback;

public interface CareProxy {
    boolean beginProtectionSession(Callback<CareProxyProtectionSessionCompletedEvent> callback);
}
