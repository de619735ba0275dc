/*
 * Collects integer result codes as public constants: 200 for a successful request, negative values
 * for specific rejections such as bad JSON, email, signature, app key, account or token, and the
 * values 10 to 14 for general failures.
 */
package com.arcsoft.show.server;

public class ErrorCode {

    /**
     * NONE and OK share the value 1, so a code of 1 cannot tell them apart; CANCEL is 0, the same
     * value the response classes' getResCode returns when their code is null or not numeric.
     */
    public static final int NONE = 1;

    public static final int OK = 1;

    public static final int CANCEL = 0;

    // return code
    public static final int REQUEST_SUCCESS = 200;

    public static final int INVALID_JSON_FORMAT = -201;
    public static final int INTERFACE_INTERNAL_ERROR = -202;
    public static final int INVALID_EMAIL_ADDRESS = -203;
    public static final int EMAIL_ADDRESS_ALREADY_EXIST = -204;
    public static final int PASSWORD_EMPTY = -205;
    public static final int INVALID_SIGNATURE = -206;
    public static final int INVALID_APPKEY = -207;
    public static final int ACCOUNT_NOT_EXSIT = -208;
    public static final int ERROR_ACCOUNT_OR_PASSWORD = -213;
    public static final int ACCOUNT_NOT_VERIFY = -214;
    public static final int OLD_PASSWORD_NOT_CORRECT = -215;

    public static final int EMAIL_ADDRESS_HAS_VERIFY = -309;

    /**
     * The token codes are not consecutive (-501, -310, -308), so match them by name rather than by
     * a numeric range.
     */
    public static final int EMPTY_TOKEN = -501;
    public static final int EXPIRE_TOKEN = -310;
    public static final int INVALID_TOKEN = -308;

    public static final int MAX_UPLOAD_NUM = -550;

    public static final int UNKNOWN_ERROR = 10;

    public static final int SYSTEM_ERROR = 11;

    public static final int NETWORK_ERROR = 12;

    public static final int NETWORK_TIMEOUT = 13;

    public static final int SERVER_EXCEPTION = 14;
}
