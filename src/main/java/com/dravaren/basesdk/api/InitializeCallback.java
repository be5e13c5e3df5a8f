package com.dravaren.basesdk.api;

/**
 * Result of the licence initialisation, delivered on the main thread.
 */
public interface InitializeCallback {
    void onInitSuccess();

    void onInitFail(int errCode, String errMsg);
}
