/*
 * Static helpers for the messaging layer: they turn an endpoint into an MQTT server URI, build the
 * per-device publish and subscribe topics, and keep a random device UUID in private shared
 * preferences so it survives restarts.
 */
package com.velnelin.cloud.industry4.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class TexaCloudUtils {

    private static final int DEFAULT_MQTTS_PORT = 8883;

    private static final String SSL_PROTOCOL = "ssl://";

    private static final int DEFAULT_MQTT_PORT = 1883;

    private static final String TCP_PROTOCOL = "tcp://";

    private static final String TEXA_CLOUD_PREF = "TexaCloudLibPref";

    private static final String UNIQUE_DEVICE_UUID = "TexaCloudLibUniqueDeviceUUID";

    static String configureServerUri(String endPoint, boolean secureConnection) {
        int port = secureConnection ? DEFAULT_MQTTS_PORT : DEFAULT_MQTT_PORT;
        String protocol;
        if (!endPoint.contains(SSL_PROTOCOL) && !endPoint.contains(TCP_PROTOCOL)) {
            protocol = secureConnection ? SSL_PROTOCOL : TCP_PROTOCOL;
        } else {
            protocol = "";
        }
        return protocol + endPoint + ":" + port;
    }

    /**
     * A null or empty id returns null rather than a topic with an empty segment.
     */
    static String getFormattedPublishPath(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            return "devices/" + deviceId + "/messages/events/";
        }
        return null;
    }

    /**
     * The trailing '#' is the MQTT multi-level wildcard, so every subtopic under devicebound is
     * matched.
     */
    static String getFormattedSubscribePath(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            return "devices/" + deviceId + "/messages/devicebound/#";
        }
        return null;
    }

    /**
     * The first call generates and stores a lowercase random UUID, and later calls read it back.
     * apply() writes to disk in the background, but the in-memory preferences hold the value at
     * once.
     */
    public static String getUniqueDeviceId(Context context) {
        String uniqueDeviceUUID = getCloudPrefs(context).getString(UNIQUE_DEVICE_UUID, null);
        if (uniqueDeviceUUID == null) {
            uniqueDeviceUUID = UUID.randomUUID().toString().toLowerCase();
            saveUniqueDeviceId(context, uniqueDeviceUUID);
        }
        return uniqueDeviceUUID;
    }

    public static SharedPreferences getCloudPrefs(Context context) {
        return context.getSharedPreferences(TEXA_CLOUD_PREF, Context.MODE_PRIVATE);
    }

    private static void saveUniqueDeviceId(Context context, String uniqueDeviceId) {
        getCloudPrefs(context).edit().putString(UNIQUE_DEVICE_UUID, uniqueDeviceId).apply();
    }
}
