/*
 * Integer constants for result and failure codes; any class implementing or referencing this
 * interface can use them, and each is implicitly public, static and final.
 */
package com.velnelin.carelib.care;

public interface CareErrorCode {
    /**
     * Zero is the only success value; the failure codes below are distinct positive integers
     * numbered consecutively from 1 to 32, with no gaps or duplicates.
     */
    int ERROR_CODE_OK = 0;
    int ERROR_CODE_NO_DATA_AVAILABLE = 1;
    int ERROR_CODE_NO_DATA_AVAILABLE_WRONG_FORMAT = 2;
    int ERROR_CODE_NO_DATA_AVAILABLE_BY_ECU = 3;
    int ERROR_CODE_TIMEOUT = 4;
    int ERROR_CODE_REQUEST_UNAVAILABLE = 5;
    int ERROR_CODE_AUTHENTICATION = 6;
    int ERROR_CODE_PROTECTION = 7;
    int ERROR_CODE_CONFIGURATION = 8;
    int ERROR_CODE_FILE_HANDLING_SEND = 9;
    int ERROR_CODE_FILE_HANDLING_RECEIVE = 10;
    int ERROR_CODE_COMMAND_STATUS_NOT_OK = 11;
    int ERROR_CODE_INVALID_CRC = 12;
    int ERROR_CODE_COMMUNICATION = 13;
    int ERROR_CODE_WRONG_COMMAND = 14;
    int ERROR_CODE_REMOVE_BOND = 15;
    int ERROR_CODE_FIRMWARE_UPGRADE = 16;
    int ERROR_CODE_FACTORY_RESET = 17;
    int ERROR_CODE_COMMAND_TIMEOUT = 18;
    int ERROR_CODE_CONNECTION_LOST = 19;
    int ERROR_CODE_READ_TRIP_LOG_BOOK = 20;
    int ERROR_CODE_NOT_CONNECTED = 21;
    int ERROR_CODE_GENERIC_COMMUNICATION_ERROR = 22;
    int ERROR_CODE_ABORTED_BY_USER = 23;
    int ERROR_CODE_IMPACT_REPORTS_DOWNLOAD = 24;
    int ERROR_CODE_DEVICE_BUSY = 25;
    int ERROR_CODE_WRITE_FAILED = 26;
    int ERROR_CODE_WRITE_NO_DATA = 27;

    int ERROR_CODE_DTC_SCAN = 28;
    int ERROR_CODE_TOO_MUCH_SUBSCRIPTION = 29;
    int ERROR_CODE_FREEZE_FRAME_SCAN = 30;
    int ERROR_CODE_READ_TRIP_DATA_LOG = 31;
    int ERROR_CODE_ERASE_TRIP_DATA_LOG = 32;

    /**
     * The only negative value, kept outside the consecutive 0 to 32 range.
     */
    int ERROR_CODE_UNSUPPORTED = -1;

}
