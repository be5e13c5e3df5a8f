/*
 * Outcome of VTBaseSDKManagerExt.appVerCheck on the main thread; a failure may carry code 0.
 */
package com.dravaren.basesdk.api;

import com.dravaren.basesdk.network.entity.VersionCheckEntity;

public interface VersionCheckCallback {
    void onVerCheckSuccess(VersionCheckEntity versionCheckEntity);

    void onVerCheckFail(int code, String errMsg);
}
