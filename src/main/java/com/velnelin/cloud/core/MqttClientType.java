package com.velnelin.cloud.core;

/**
 * This enum is used to identify the Mqtt client type at runtime.
 */

public enum MqttClientType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    PahoAndroid,
    PahoJava,
    Mosquitto,
    Azure
}
