package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

/**
 * Result of one uploaded frame, delivered on the main thread. elapsedTime is the request's round
 * trip in milliseconds.
 */
public interface RecognizeCallback {
    void onRecognizeSuccess(RecognizeEntity.BrsBean result, long elapsedTime);

    void onRecognizeFail(int code, String errorMsg);
}
