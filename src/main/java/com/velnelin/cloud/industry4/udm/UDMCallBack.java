/*
 * Listener for one messaging client; keep a reference after registerCallback, since the client
 * holds it weakly.
 */
package com.velnelin.cloud.industry4.udm;

import com.velnelin.cloud.industry4.models.commands.CommandRequest;

public interface UDMCallBack {
    void onCommandReceived(String deviceID, CommandRequest commandRequest);

    void onConnected(String deviceID);

    void onDisconnected(String deviceID);

    void onError(Throwable error);
}
