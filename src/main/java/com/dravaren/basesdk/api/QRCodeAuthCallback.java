package com.dravaren.basesdk.api;

/**
 * Result of activating a licence with a sign-in code, delivered on the main thread.
 */
public interface QRCodeAuthCallback {
    void onQRCodeAuthSuccess(String license);

    void onQRCodeAuthFail(int code, String errMsg);
}
