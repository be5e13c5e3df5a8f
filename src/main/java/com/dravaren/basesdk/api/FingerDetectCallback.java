package com.dravaren.basesdk.api;

import com.dravaren.basesdk.recognize.alg.Point2f;

/**
 * Fingertip seen on a recognised page: absolute points are pixels of the uploaded image, relative
 * points the same places as fractions (0..1) of its width and height.
 */
public interface FingerDetectCallback {
    void onFingerDetectSuccess(Point2f[] absolutePoint, Point2f[] relativePoint);

    void onFingerDetectFail(int code, String errorMsg);
}
