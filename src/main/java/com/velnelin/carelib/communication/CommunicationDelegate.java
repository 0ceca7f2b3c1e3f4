package com.velnelin.carelib.communication;

import android.content.Context;

/**
 * What a {@link Communication} needs from the app that creates it.
 */
public interface CommunicationDelegate {
    /** The context whose Bluetooth service, broadcasts and preferences the communication uses. */
    Context getContext();
}
