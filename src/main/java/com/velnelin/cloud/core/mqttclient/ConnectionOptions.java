/*
 * Holds the settings a client needs to connect: URI, device identifier, credentials, timing, MQTT
 * version, reconnect and dequeue flags, and an optional message interceptor. Setters return this
 * so calls can be chained, and the setters that have limits check them and throw
 * IllegalArgumentException. toString renders an aligned text block of the main settings for
 * logging, and equals compares most fields so two option sets can be tested for equality.
 */
package com.velnelin.cloud.core.mqttclient;

import android.net.Uri;

import java.util.Arrays;
import java.util.Objects;

public class ConnectionOptions {

    /**
     * 3 and 4 are the protocol-level numbers MQTT uses for 3.1 and 3.1.1; the default 0 prints as
     * Unknown Version.
     */
    public static final int MQTT_VERSION_3_1 = 3;
    public static final int MQTT_VERSION_3_1_1 = 4;
    private static final int MQTT_VERSION_DEFAULT = 0;
    private static final int KEEP_ALIVE_INTERVAL_DEFAULT = 60;
    private static final int CONNECTION_TIMEOUT_DEFAULT = 30;
    private static final boolean CLEAN_SESSION_DEFAULT = true;

    private Uri mUri;
    private String mDeviceIdentifier;
    private String mUserName;
    /**
     * Held as a char array; AzureMqttClient turns it into its connection string.
     */
    private char[] mPassword;
    private int mKeepAliveInterval = KEEP_ALIVE_INTERVAL_DEFAULT;
    private boolean mCleanSession = CLEAN_SESSION_DEFAULT;
    private int mConnectionTimeout = CONNECTION_TIMEOUT_DEFAULT;
    private int mMqttVersion = MQTT_VERSION_DEFAULT;
    /**
     * AzureMqttClient reads this to choose its SDK retry policy and to decide whether a NO_NETWORK
     * drop is reported.
     */
    private boolean mIsAutomaticReconnect = false;
    /**
     * This flag and the interceptor below are left out of both equals and toString.
     */
    private boolean mCanDequeueMessagesOnConnection = true;
    private MessageInterceptor mMessageInterceptor;

    public ConnectionOptions(Uri uri, String identifier) {
        this.mUri = uri;
        this.mDeviceIdentifier = identifier;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getDeviceIdentier() {
        return mDeviceIdentifier;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter these options.
     */
    public char[] getPassword() {
        return mPassword;
    }

    /**
     * Keeps the caller's array rather than a copy.
     */
    public ConnectionOptions setPassword(char[] password) {
        this.mPassword = password;
        return this;
    }

    /**
     * Null clears the password; otherwise the string is copied into a new char array.
     */
    public ConnectionOptions setPassword(String password) {
        if (password != null) {
            this.mPassword = password.toCharArray();
        } else {
            this.mPassword = null;
        }
        return this;
    }

    public String getUserName() {
        return mUserName;
    }

    public ConnectionOptions setUserName(String userName) {
        if (userName != null) {
            // Null is accepted and clears the name, but an empty or whitespace-only name such as "
            // " is rejected.
            if (userName.trim().isEmpty()) {
                throw new IllegalArgumentException("Username cannot be empty.");
            }
        }
        this.mUserName = userName;
        return this;
    }

    public int getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    public int getMqttVersion() {
        return mMqttVersion;
    }

    public ConnectionOptions setKeepAliveInterval(int keepAliveInterval) throws IllegalArgumentException {
        // Zero is accepted; a negative value such as -1 throws and leaves the previous value in
        // place.
        if (keepAliveInterval >= 0) {
            this.mKeepAliveInterval = keepAliveInterval;
            return this;
        }
        else {
            throw new IllegalArgumentException("Keep alive interval should be greater than zero.");
        }
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public ConnectionOptions setConnectionTimeout(int timeoutSeconds) {
        // Zero and positive seconds are accepted; a negative value throws without changing the
        // field.
        if (timeoutSeconds >= 0) {
            this.mConnectionTimeout = timeoutSeconds;
            return this;
        }
        else {
            throw new IllegalArgumentException("Connection timeout should be greater than zero.");
        }
    }

    public boolean isCleanSession() {
        return mCleanSession;
    }

    public ConnectionOptions setCleanSession(boolean cleanSession) {
        this.mCleanSession = cleanSession;
        return this;
    }

    public ConnectionOptions setMqttVersion(int mqttVersion) throws IllegalArgumentException {
        // Only 0, 3 and 4 pass; a value such as 5 throws, and the version stays as it was.
        if (mqttVersion == MQTT_VERSION_DEFAULT ||
                mqttVersion == MQTT_VERSION_3_1 ||
                mqttVersion == MQTT_VERSION_3_1_1) {
            this.mMqttVersion = mqttVersion;
            return this;
        }
        else {
            throw new IllegalArgumentException("Mqtt version not supported");
        }
    }

    public boolean isAutomaticReconnect() {
        return mIsAutomaticReconnect;
    }

    public ConnectionOptions setAutomaticReconnect(boolean reconnect) {
        this.mIsAutomaticReconnect = reconnect;
        return this;
    }

    public boolean canDequeueMessagesOnConnection() {
        return mCanDequeueMessagesOnConnection;
    }

    public ConnectionOptions setCanDequeueMessageOnConnection(boolean canDequeueMessagesOnConnect) {
        this.mCanDequeueMessagesOnConnection = canDequeueMessagesOnConnect;
        return this;
    }

    public MessageInterceptor getMessageInterceptor() {
        return mMessageInterceptor;
    }

    public ConnectionOptions setMessageInterceptor(MessageInterceptor interceptor) {
        this.mMessageInterceptor = interceptor;
        return this;
    }

    /**
     * The platform line separator, falling back to a newline when the property is absent.
     */
    final private static String lineSep = System.getProperty("line.separator", "\n");
    final private static String separator = "==============";

    /**
     * Each label is padded to 28 characters so the colons line up; getUri must not return null, or
     * this throws.
     */
    private String printProperties() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n\n" + lineSep);
        sb.append(separator + " Texa Cloud Configuration " + separator + lineSep);
        sb.append(left("Uri", 28, ' ') + ":  " + this.getUri().toString() + lineSep);
        sb.append(left("DeviceIdentifier", 28, ' ') + ":  " + this.getDeviceIdentier() + lineSep);
        sb.append(left("Keep Alive Interval", 28, ' ') + ":  " + this.getKeepAliveInterval() + lineSep);
        sb.append(left("Timeout Connection", 28, ' ') + ":  " + this.getConnectionTimeout() + lineSep);
        sb.append(left("MQTT Version", 28, ' ') + ":  " + getFormattedMqttVersion() + lineSep);
        sb.append(left("Automatic reconnection", 28, ' ') + ":  " + this.isAutomaticReconnect() + lineSep);
        sb.append(left("Clean session", 28, ' ') + ":  " + this.isCleanSession() + lineSep);
        sb.append("==========================================" + lineSep);

        return sb.toString();
    }

    private String getFormattedMqttVersion() {
        if (getMqttVersion() == ConnectionOptions.MQTT_VERSION_3_1)
            return "V 3.1";
        else if (getMqttVersion() == ConnectionOptions.MQTT_VERSION_3_1_1)
            return "V 3.1.1";
        else
            return "Unknown Version";
    }

    /**
     * Left justify a string to a given length by padding with a specified char.
     *
     * @param text
     *          String to be justified
     * @param len
     *          Length of substring
     * @param fill
     *          Fill character
     * @return Left justified string
     */
    private String left(String text, int len, char fill) {
        // Text that is already len or longer is returned whole, not cut to len.
        if (text.length() >= len)
            return text;

        StringBuffer sb = new StringBuffer(len);
        sb.append(text);
        // Example: text "Uri" with len 28 gives stop 25; the pre-decrement loop runs for stop
        // values 24 down to 0, appending 25 fill chars for a 28-character result.
        int stop = len - text.length();
        while (--stop >= 0)
            sb.append(fill);
        return sb.toString();
    }

    @Override
    public String toString() {
        return printProperties();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConnectionOptions) {
            ConnectionOptions other = (ConnectionOptions) obj;
            // equals is called on the other object's URI and identifier, so null values there
            // throw; the password uses Arrays.equals and the user name uses Objects.equals, so
            // those may be null.
            return other.getUri().equals(this.getUri())
                    && other.getDeviceIdentier().equals(this.getDeviceIdentier())
                    && Arrays.equals(other.getPassword(), this.getPassword())
                    && Objects.equals(other.getUserName(), this.getUserName())
                    && other.getKeepAliveInterval() == this.getKeepAliveInterval()
                    && other.getMqttVersion() == this.getMqttVersion()
                    && other.getConnectionTimeout() == this.getConnectionTimeout()
                    && other.isCleanSession() == this.isCleanSession()
                    && other.isAutomaticReconnect() == this.isAutomaticReconnect();
        } else
            return false;
    }
}
