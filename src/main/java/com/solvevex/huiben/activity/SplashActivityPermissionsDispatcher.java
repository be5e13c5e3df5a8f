/*
 * Drives SplashActivity's permission flow with one request code and a fixed array of six
 * permissions. onCreateActionWithPermissionCheck calls onCreateAction directly when all of them
 * are held and otherwise requests them. onRequestPermissionsResult handles only that request code,
 * calling onCreateAction when every result is granted and onPermissionDenied otherwise. The
 * private constructor leaves the class as static helpers only.
 */
package com.solvevex.huiben.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
    private static final int REQUEST_ONCREATEACTION = 0;
    private static final String[] PERMISSION_ONCREATEACTION = new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE};

    private SplashActivityPermissionsDispatcher() {
    }

    static void onCreateActionWithPermissionCheck(SplashActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCREATEACTION)) {
            target.onCreateAction();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONCREATEACTION, REQUEST_ONCREATEACTION);
        }
    }

    /**
     * Results for any other request code are ignored, so only the request issued above can resume
     * the flow.
     */
    static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONCREATEACTION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onCreateAction();
                } else {
                    target.onPermissionDenied();
                }
                break;
            default:
                break;
        }
    }
}
