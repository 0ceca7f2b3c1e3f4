/*
 * An exception that carries an integer error code next to the usual message and cause, so callers
 * can branch on the kind of client failure. The code is fixed at construction and read through
 * getErrorCode.
 */
package com.velnelin.cloud.core.mqttclient;

public class ClientException extends Exception {

    /**
     * The codes are plain ints from 1 to 12; the Azure client raises only GENERIC and
     * AUTHENTICATION.
     */
    public static final int ERROR_CODE_GENERIC = 1;
    public static final int ERROR_CODE_INVALID_ARGUMENTS = 2;
    public static final int ERROR_CODE_SYSTEM_ERROR = 3;
    public static final int ERROR_CODE_BROKER_NOT_CONNECTED = 4;
    public static final int ERROR_CODE_OUT_OF_MEMORY = 5;
    public static final int ERROR_CODE_MALFORMED_UTF8 = 6;
    public static final int ERROR_CODE_AUTHENTICATION = 7;
    public static final int ERROR_CODE_PENDING = 8;
    public static final int ERROR_CODE_PROTOCOL_VERSION = 9;
    public static final int ERROR_CODE_IDENTIFIER_REJECTED = 10;
    public static final int ERROR_CODE_BROKER_UNAVAILABLE = 11;
    public static final int ERROR_CODE_CONNECTION_LOST = 12;

    private final int mErrorCode;

    public ClientException(int errorCode) {
        super();
        this.mErrorCode = errorCode;
    }

    public ClientException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.mErrorCode = errorCode;
    }

    public ClientException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.mErrorCode = errorCode;
    }

    /**
     * The message is taken from the cause's toString, as with Exception(Throwable).
     */
    public ClientException(int errorCode, Throwable throwable) {
        super(throwable);
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
