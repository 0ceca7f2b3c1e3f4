/*
 * Sets up the messaging endpoint for one device behind one gateway. The nested Builder checks that
 * the context and both serial numbers are non-null, then collects connection settings and an
 * authenticator. build() passes them to the private constructor, which stores the two serial
 * numbers and hands every setting to initMQTTClient in the inherited messaging layer. That layer
 * prepares options but opens no connection, so the caller must still call connect() on the result.
 * Keep-alive is 180 seconds unless connectionOption sets another value.
 */
package com.velnelin.cloud.industry4.udm;

import android.content.Context;

import com.velnelin.cloud.core.MqttClientType;
import com.velnelin.cloud.industry4.authenticator.IAuthenticator;

/**
 * Boundary of the messaging to TEXA cloud
 */
public class TexaCloudMessaging extends TexaMessagingMethod {

    /*
     * In seconds.
     */
    private static final int DEFAULT_KEEP_ALIVE = 180;

    /**
     * Passed to initMQTTClient as deviceID, where it forms the subscription topic and the
     * connection options.
     */
    private final String deviceSerialNumber;

    /**
     * Holds the same value that the constructor also passes to the base class, so this getter and
     * the base field agree.
     */
    private final String gatewaySerialNumber;

    /**
     * Private, so instances come only from Builder.build(), after the builder's null checks.
     */
    private TexaCloudMessaging(Context context, String deviceSerialNumber, String gatewaySerialNumber,
                               int keepAlive, boolean autoReconnect, MqttClientType mqttClientType, boolean cleanSession,
                               IAuthenticator authenticator) {
        this.deviceSerialNumber = deviceSerialNumber;
        this.gatewaySerialNumber = gatewaySerialNumber;
        // Creates the callback cache, the Gson instance, the topic and options with an empty URI
        // in the base class; no network activity happens here.
        initMQTTClient(context, keepAlive, deviceSerialNumber, gatewaySerialNumber, autoReconnect, mqttClientType,
                cleanSession, authenticator);
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    @Override
    public String getGatewaySerialNumber() {
        return gatewaySerialNumber;
    }

    /**
     * Create a new instance of {@code TexaCloudMessaging}.
     */
    public static class Builder {
        /*
         * Required in order validate connection with cloud.
         */
        private Context context;

        private String deviceSerialNumber;

        private String gatewaySerialNumber;

        /**
         * Stays 180 unless connectionOption replaces it.
         */
        private int keepAlive = DEFAULT_KEEP_ALIVE;

        private boolean secureConnection;

        private boolean autoReconnect;

        private boolean cleanSession;

        private MqttClientType mqttClientType;

        private IAuthenticator authenticator;

        /**
         * A null for any of the three arguments throws NullPointerException, so build() never sees
         * a null context or serial number.
         */
        public Builder(Context context, String deviceSerialNumber, String gatewaySerialNumber) {
            if (context == null) {
                throw new NullPointerException("Context must not be null.");
            }
            if (deviceSerialNumber == null) {
                throw new NullPointerException("DeviceSerialNumber must not be null.");
            }
            if (gatewaySerialNumber == null) {
                throw new NullPointerException("GatewaySerialNumber must not be null.");
            }
            this.context = context;
            this.deviceSerialNumber = deviceSerialNumber;
            this.gatewaySerialNumber = gatewaySerialNumber;
        }

        /**
         * Sets the connection options for the client.
         *
         * @param keepAlive     (in seconds)
         */
        public Builder connectionOption(int keepAlive, boolean autoReconnect, boolean cleanSession, MqttClientType mqttClientType) {
            // Zero passes this check; only negative values are rejected. The same value later
            // becomes both the keep-alive interval and the connection timeout.
            if (keepAlive < 0) {
                throw new IllegalArgumentException("KeepAlive must be more the 0s.");
            }
            this.keepAlive = keepAlive;
            this.secureConnection = this.secureConnection;
            this.autoReconnect = autoReconnect;
            this.mqttClientType = mqttClientType;
            this.cleanSession = cleanSession;
            return this;
        }

        /**
         * Internal IAuthenticator that validate user and pass and returns connections info
         *
         * @param authenticator authenticator
         * @return builder
         */
        public Builder authentication(IAuthenticator authenticator) {
            if (authenticator == null) {
                throw new NullPointerException("Authenticator cannot be null.");
            }
            this.authenticator = authenticator;
            return this;
        }

        /**
         * Can be called without connectionOption or authentication; unset fields keep their
         * defaults: keep-alive 180, booleans false, client type and authenticator null.
         */
        public TexaCloudMessaging build() {
            return new TexaCloudMessaging(context,
                    deviceSerialNumber,
                    gatewaySerialNumber,
                    keepAlive,
                    autoReconnect,
                    mqttClientType,
                    cleanSession,
                    authenticator
            );
        }

        private String buildUrl(String protocol, String endPoint) {
            return protocol + "://" + endPoint;
        }
    }

}
