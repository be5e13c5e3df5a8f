package com.dravaren.basesdk.network.base;

/**
 * Network-level failure codes (100..199), as opposed to the codes the cloud answers with.
 */
public class HttpErrCode {
    /** Connection refused, unknown host, no route. */
    public static final int CONNECT_FAIL = 110;
    public static final int CONNECT_TIMEOUT = 120;
    /** Any other I/O failure. */
    public static final int IO_ERROR = 121;
    public static final int READ_TIMEOUT = 122;
    /** HTTP status other than 2xx. */
    public static final int HTTP_STATUS = 130;
    /** Body is not the expected JSON. */
    public static final int BAD_RESPONSE = 131;

    public static boolean isHttpErr(int code) {
        return code >= 100 && code < 200;
    }
}
