/*
 * Defines the integer result codes used by the web service layer, as static constants on a class
 * that cannot be instantiated because its only constructor is private. Zero is named as success,
 * two negative values stand apart from the rest, and every positive value names one failure kind.
 * The codes are plain ints, so callers compare them by value rather than by type.
 */
package com.velnelin.carelib.webservices;

@SuppressWarnings("unused")
public final class ServiceErrorCode {

    /** PUBLIC CONSTANTS ******************************************************************************************************************************* **/

    public static final int ERROR_CODE_UNSUPPORTED = -1;
    /**
     * The two negative values lie outside the sequence that starts at zero, so a caller can
     * separate them from the numbered service outcomes by sign alone.
     */
    public static final int ERROR_CODE_GENERIC = -2;

    /**
     * Zero is the only value named as success, and every other constant here is non-zero, so a
     * single test against zero separates success from any listed failure.
     */
    public static final int ERROR_CODE_OK = 0;
    /**
     * Every value in this class is distinct, so any given code maps back to at most one constant
     * name here.
     */
    public static final int ERROR_CODE_INPUT = 1;
    public static final int ERROR_CODE_OUTPUT = 2;
    public static final int ERROR_CODE_DEVICE = 3;
    public static final int ERROR_CODE_HW_TOKEN = 4;
    public static final int ERROR_CODE_SELECTION = 5;
    public static final int ERROR_CODE_AD_TOKEN = 6;
    public static final int ERROR_CODE_DTC = 7;
    public static final int ERROR_CODE_CR_TOKEN = 8;
    public static final int ERROR_CODE_FILES = 9;
    public static final int ERROR_CODE_AUTHENTICATION = 10;
    public static final int ERROR_CODE_RESPONSE_ERROR = 11;
    public static final int ERROR_CODE_RESPONSE_BODY_ERROR = 12;
    public static final int ERROR_CODE_RESPONSE_STATUS_NOT_OK = 13;
    public static final int ERROR_CODE_UNEXPECTED_VALUE = 14;
    public static final int ERROR_CODE_CACHE_ERROR = 15;
    public static final int ERROR_CODE_FIRMWARE_UPDATE_REQUIRED = 16;
    public static final int ERROR_CODE_FACTORY_RESET = 17;
    public static final int ERROR_CODE_CONNECTION_TIMEOUT = 18;
    public static final int ERROR_CODE_FIRMWARE_INFO = 19;
    public static final int ERROR_CODE_CONFIGURATION_INFO = 20;
    public static final int ERROR_CODE_CONNECTION_ERROR = 21;

    /**
     * The codes from here on continue the same ascending numbering, so a new code needs a value
     * not already in use to keep that one-to-one mapping.
     */
    public static final int ERROR_CODE_PROTECTION_ERROR = 22;
    public static final int ERROR_CODE_DIAGNOSTIC_CONFIGURATION_DOWNLOAD_ERROR = 23;
    public static final int ERROR_CODE_VEHICLE_INFO = 24;
    public static final int ERROR_CODE_SERVICE_DELEGATE_NOT_SET = 25;
    public static final int ERROR_CODE_NO_INTERNET_CONNECTION = 26;
    public static final int ERROR_CODE_DIAG_FAILED = 27;

    public static final int ERROR_CODE_VERSION_BLACKLISTED = 28;
    public static final int ERROR_CODE_INFO_MISSING = 29;

    public static final int ERROR_CODE_FIRMWARE_DOWNLOAD = 30;
    public static final int ERROR_IMPACT_REPORT_UPLOAD = 32;
    public static final int ERROR_CODE_DIAGNOSTIC_CONFIGURATION_REPORT_UPLOAD_ERROR = 33;

    public static final int ERROR_CODE_CREDENTIAL_NOT_SET = 34;
    public static final int ERROR_CODE_HOST_NOT_SET = 35;
    public static final int ERROR_CODE_DIAGCONFIG_SELECTION_MISSING = 36;

    public static final int ERROR_CODE_VEHICLE_DIAGNOSTIC_PROCEDURE_CERTIFICATE_INFO = 37;
    public static final int ERROR_CODE_VEHICLE_DIAGNOSTIC_PROCEDURE_CERTIFICATE_DOWNLOAD = 38;

    public static final int ERROR_CODE_CONFIGURATION_ACCESSORY_FILE_INFO_LIST = 39;

    public static final int ERROR_CODE_DIGITAL_SIGNATURE_VERIFY_FAILED = 40;

    public static final int ERROR_CODE_CONFIGURATION_ACCESSORY_FILE_INFO_LIST_DOWNLOAD = 41;

    public static final int ERROR_CODE_SEND_VEHICLE_DIAGNOSTIC_PROCEDURE_FEEDBACK = 42;
    /**
     * 43 is the largest value defined; adding a new code above it leaves every existing value
     * unchanged, which matters because callers compare raw ints.
     */
    public static final int ERROR_CODE_SEND_VEHICLE_CONFIGURATION_FEEDBACK = 43;

    /** CONSTRUCTORS *********************************************************************************************************************************** **/

    private ServiceErrorCode() {
    }
}
