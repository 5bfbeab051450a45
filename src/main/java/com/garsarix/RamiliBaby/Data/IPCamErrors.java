/*
 * Integer error codes numbered 0 to 11 in a fixed order, with UNKNOWN_ERROR set to -1 so it stays
 * outside that range.
 */
package com.garsarix.RamiliBaby.Data;

public class IPCamErrors {

    public static final int
            TIMEOUT_ERROR = 0,
            INVALID_ARGUMENTS = 1,
            NETWORK_BUSY = 2,
            NETWORK_ERROR = 3,
            SERVER_ERROR = 4,
            INVALID_NAME_OR_PASSWORD = 5,
            INVALID_DEVICE_NUMBER_OR_VERIFY_CODE = 6,
            DEVICE_OFFLINE = 7,
            WRONG_OEMID = 8,
            WRONG_RTP_KEY = 9,
            USER_NOT_LOGGED_IN = 10,
            DEVICE_NOT_CONNECTED = 11,
            UNKNOWN_ERROR = -1;
}
