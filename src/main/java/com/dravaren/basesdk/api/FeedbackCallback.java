/*
 * Outcome of VTBaseSDKManagerExt.userFeedback, called on the main thread.
 */
package com.dravaren.basesdk.api;

public interface FeedbackCallback {
    void onFeedbackSuccess();

    void onFeedbackFail(int code, String errMsg);
}
