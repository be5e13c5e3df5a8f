package com.solvevex.huiben.interfaces;

/**
 * getQRcode_Login answer: 0 with a license code once the QR code was scanned, 307 while waiting,
 * 306 when the code expired, 300 and others with a message.
 */
public class QR_LoginBean {
    private int err_code;
    private String err_msg;
    private String license;

    public int getErr_code() {
        return err_code;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public String getLicense() {
        return license;
    }
}
