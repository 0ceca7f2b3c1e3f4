/*
 * Picks the IClient implementation that matches the requested client type and builds it with the
 * given context and options.
 */
package com.velnelin.cloud.core.mqttclient;

import android.content.Context;

import com.velnelin.cloud.core.MqttClientType;

public class ClientFactory {

    public static IClient create(Context context,
                                 MqttClientType clientType,
                                 ConnectionOptions connectionOptions) throws Exception {

        // A null clientType makes this enum switch throw NullPointerException; enum values without
        // a case reach default and throw.
        switch (clientType) {
            case PahoAndroid:
                return new PahoAndroidMqttClient(context, connectionOptions);
            case PahoJava:
                return new PahoJavaMqttClient(context, connectionOptions);
            case Azure:
                return new AzureMqttClient(context, connectionOptions);
            default:
                throw new Exception("Client not supported");
        }
    }
}
