package com.solvevex.huiben.interfaces;

/**
 * getQRcode answer: the QR image address and the token that the status poll sends back.
 */
public class QR_Bean {
    private int err_code;
    private String qr_img;
    private String token;

    public int getErr_code() {
        return err_code;
    }

    public String getQr_img() {
        return qr_img;
    }

    public String getToken() {
        return token;
    }
}
