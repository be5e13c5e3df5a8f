package com.dravaren.vtbrsdk.listener;

/**
 * Result of VTBRSDKManager.initialize (the licence).
 */
public interface IInitializeListener {
    void onInitSuccess();

    void onInitFail(int errCode, String errMsg);
}
