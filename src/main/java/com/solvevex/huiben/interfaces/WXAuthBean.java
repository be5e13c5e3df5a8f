package com.solvevex.huiben.interfaces;

/**
 * Server answer carrying a license code: Login, getWXauth and postERRLOGT (err_code 0 = success).
 */
public class WXAuthBean {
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
