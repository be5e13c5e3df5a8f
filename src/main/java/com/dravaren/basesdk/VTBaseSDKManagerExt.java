/*
 * Sends service requests through SdkClient and turns each Resp into a call on the caller's
 * callback on the main thread. initialize only stores the Context in SdkClient's shared static
 * field, which VTBaseSDKManager.attach also sets. Every other method builds its address from that
 * Context, so calling them first yields ERR_NOT_ATTACHED. A call succeeds on code 0, plus usable
 * data where data is expected; otherwise the fail callback gets the answer's code and msg, which
 * can be 0.
 */
package com.dravaren.basesdk;

import android.content.Context;

import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.api.VersionCheckCallback;
import com.dravaren.basesdk.common.utils.LogUtil;
import com.dravaren.basesdk.network.entity.VersionCheckEntity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * The SDK's account and service calls: licence activation, app version check, feedback photos
 * and event records. Callbacks arrive on the main thread.
 */
public class VTBaseSDKManagerExt {
    private static final String TAG = "VTBaseSDKManagerExt";
    /**
     * Created eagerly; all callers share this one instance.
     */
    private static final VTBaseSDKManagerExt INSTANCE = new VTBaseSDKManagerExt();
    /**
     * Maps the version answer's data into VersionCheckEntity and turns event params into a JSON
     * tree.
     */
    private final Gson mGson = new Gson();

    public static VTBaseSDKManagerExt getInstance() {
        return INSTANCE;
    }

    private VTBaseSDKManagerExt() {
    }

    /**
     * A later call, from here or from VTBaseSDKManager.attach, replaces the earlier Context.
     */
    public void initialize(Context context) {
        SdkClient.setContext(context);
    }

    /**
     * Activates a licence with a sign-in code; on success the cloud answers data.license.
     */
    public void getLicense(String code, final QRCodeAuthCallback callback) {
        // Before a Context is known, deviceId and packageName are null, and Gson's addProperty
        // writes them as JSON null.
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("deviceId", SdkClient.deviceId());
        Context ctx = SdkClient.getContext();
        body.addProperty("packageName", ctx == null ? null : ctx.getPackageName());
        SdkClient.enqueue(SdkClient.postJson("license", body), new SdkClient.Result() {
            @Override
            public void onResult(SdkClient.Resp resp) {
                LogUtil.i(TAG, "license: code=" + resp.code + ", msg=" + resp.msg);
                // With no callback the request still runs; only the log line above records its
                // result.
                if (callback == null) {
                    return;
                }
                // data must be a JSON object; a missing, null or array data leaves data null and
                // leads to the fail branch.
                JsonObject data = resp.code == 0 && resp.json.get("data") != null && resp.json.get("data").isJsonObject()
                        ? resp.json.getAsJsonObject("data") : null;
                JsonElement license = data == null ? null : data.get("license");
                // For example, {"code":0,"data":{"license":""}} reaches onQRCodeAuthFail(0, msg),
                // because an empty license counts as failure.
                if (license != null && license.isJsonPrimitive() && !license.getAsString().isEmpty()) {
                    callback.onQRCodeAuthSuccess(license.getAsString());
                } else {
                    callback.onQRCodeAuthFail(resp.code, resp.msg);
                }
            }
        });
    }

    /**
     * Asks whether a newer app than version exists and where to download it.
     */
    public void appVerCheck(String version, final VersionCheckCallback callback) {
        SdkClient.enqueue(SdkClient.get(SdkClient.url("vercheck", "version", version)), new SdkClient.Result() {
            @Override
            public void onResult(SdkClient.Resp resp) {
                if (callback == null) {
                    return;
                }
                // Gson returns null for a missing or JSON-null data, so such an answer reaches
                // onVerCheckFail with code 0.
                VersionCheckEntity entity = resp.code == 0 ? mGson.fromJson(resp.json.get("data"), VersionCheckEntity.class) : null;
                if (entity != null) {
                    callback.onVerCheckSuccess(entity);
                } else {
                    callback.onVerCheckFail(resp.code, resp.msg);
                }
            }
        });
    }

    /**
     * Sends one JPEG photo of what the camera sees as user feedback.
     */
    public void userFeedback(byte[] photo, final FeedbackCallback callback) {
        // A null photo is sent as an empty body, so the request is still made and the answer
        // decides the outcome.
        SdkClient.enqueue(SdkClient.post(SdkClient.url("feedback"), RequestBody.create(SdkClient.IMAGE_JPEG, photo == null ? new byte[0] : photo)),
                new SdkClient.Result() {
                    @Override
                    public void onResult(SdkClient.Resp resp) {
                        if (callback == null) {
                            return;
                        }
                        if (resp.code == 0) {
                            callback.onFeedbackSuccess();
                        } else {
                            callback.onFeedbackFail(resp.code, resp.msg);
                        }
                    }
                });
    }

    /**
     * Records a user action; failures are only logged.
     */
    public void recordMotionEvent(String eventId, Map<String, String> params) {
        JsonObject body = new JsonObject();
        body.addProperty("eventId", eventId);
        // A null params map becomes JSON null; time is the client's clock in epoch milliseconds.
        body.add("params", mGson.toJsonTree(params));
        body.addProperty("deviceId", SdkClient.deviceId());
        body.addProperty("time", System.currentTimeMillis());
        // No Result is passed, so a failure shows up only in SdkClient.execute's warning log.
        SdkClient.enqueue(SdkClient.postJson("event", body), null);
    }
}
