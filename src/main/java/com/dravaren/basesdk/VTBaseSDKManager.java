package com.dravaren.basesdk;

import android.content.Context;
import android.os.Build;

import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.LogUtil;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.VTStateDetector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The base SDK: licence initialisation, frame recognition against the SDK cloud, book info and the
 * hot-zone hit test. Callbacks arrive on the main thread.
 */
public class VTBaseSDKManager {
    private static final String TAG = "VTBaseSDKManager";
    private static final VTBaseSDKManager INSTANCE = new VTBaseSDKManager();
    /** No fingertip in a recognised frame. */
    private static final int ERR_NO_FINGER = 1004;
    /** Shape type of a rectangle given by its corner points; any other type is a polygon. */
    private static final int SHAPE_RECT = 1;

    private static boolean sLibLoaded;
    private static boolean sLibFailed;

    private final Gson mGson = new Gson();
    private final AtomicBoolean mInFlight = new AtomicBoolean();
    private volatile boolean mAttached;
    /** Counts attaches and detaches, so a licence answer can tell whether it is still wanted. */
    private volatile int mSession;
    private volatile RecognizeCallback mRecognizeCallback;
    private volatile FingerDetectCallback mFingerDetectCallback;
    private VTStateDetector mDetector;
    /** The current still period's frame has been uploaded. */
    private boolean mStillSent;
    private volatile boolean mReRecognize;
    private volatile int mBookId = -1;
    private volatile int mManualBookId = -1;

    public static VTBaseSDKManager getInstance() {
        return INSTANCE;
    }

    private VTBaseSDKManager() {
    }

    public void attach(Context context) {
        SdkClient.setContext(context);
        mAttached = true;
        mSession++;
    }

    /**
     * Frames are ignored until the next attach, and a licence answer is dropped unless the SDK
     * stayed attached since it was asked; other requests in flight still report to the callbacks
     * set at that time.
     */
    public synchronized void detach() {
        mAttached = false;
        mSession++;
        mStillSent = false;
    }

    /**
     * Asks the cloud to accept the app key for this device.
     */
    public void initialize(String appKey, final InitializeCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("appKey", appKey);
        body.addProperty("deviceId", SdkClient.deviceId());
        Context ctx = SdkClient.getContext();
        body.addProperty("packageName", ctx == null ? null : ctx.getPackageName());
        String brand = VTBaseConfigure.getDeviceBrand();
        body.addProperty("brand", brand != null ? brand : Build.BRAND);
        body.addProperty("model", Build.MODEL);
        body.addProperty("udidType", VTBaseConfigure.getUdidType().name());
        final int session = mSession;
        SdkClient.enqueue(SdkClient.postJson("init", body), new SdkClient.Result() {
            @Override
            public void onResult(SdkClient.Resp resp) {
                LogUtil.i(TAG, "init: code=" + resp.code + ", msg=" + resp.msg);
                if (callback == null || !mAttached || session != mSession) {
                    return;
                }
                if (resp.code == 0) {
                    callback.onInitSuccess();
                } else {
                    callback.onInitFail(resp.code, resp.msg);
                }
            }
        });
    }

    public void setRecognizeCallback(RecognizeCallback callback) {
        mRecognizeCallback = callback;
    }

    public void setFingerDetectCallback(FingerDetectCallback callback) {
        mFingerDetectCallback = callback;
    }

    /**
     * Takes one NV21 preview frame of DeviceConfig's size. When the state detector finds the page
     * still, the first frame of that still period is reduced to a grey image and uploaded, one
     * request at a time.
     */
    public void recognizeFrame(byte[] frameData) {
        int width = DeviceConfig.getPreviewWidth();
        int height = DeviceConfig.getPreviewHeight();
        if (frameData == null || frameData.length < width * height) {
            return;
        }
        final byte[] image;
        final int imageWidth;
        final int imageHeight;
        synchronized (this) {
            if (!mAttached) {
                return;
            }
            VTStateDetector detector = getDetector(width, height);
            if (detector == null) {
                return;
            }
            detector.detect(frameData, width, height);
            if (VTStateDetector.retVal != 1) {
                mStillSent = false;     // moving: the next still frame is a new page view
                return;
            }
            if (mStillSent && !mReRecognize) {
                return;
            }
            if (!mInFlight.compareAndSet(false, true)) {
                return;
            }
            mStillSent = true;
            mReRecognize = false;
            image = detector.getImage(frameData, width, height);
            imageWidth = VTStateDetector.getRetWidth();
            imageHeight = VTStateDetector.getRetHeight();
        }
        final Request request = SdkClient.post(SdkClient.url("recognize",
                "w", String.valueOf(imageWidth), "h", String.valueOf(imageHeight),
                "book_id", String.valueOf(mBookId), "manual_book_id", String.valueOf(mManualBookId)),
                RequestBody.create(SdkClient.BINARY, image));
        SdkClient.runInBackground(new Runnable() {
            @Override
            public void run() {
                final SdkClient.Resp resp = SdkClient.execute(request);
                mInFlight.set(false);
                SdkClient.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        deliverRecognizeResult(resp);
                    }
                });
            }
        });
    }

    /**
     * Loads the native detector library once; null when it cannot be loaded (e.g. it is already
     * bound to another class loader), in which case frames are dropped.
     */
    private VTStateDetector getDetector(int width, int height) {
        if (mDetector == null && !sLibFailed) {
            try {
                synchronized (VTBaseSDKManager.class) {
                    if (!sLibLoaded) {
                        System.loadLibrary("vtstatedetector");
                        sLibLoaded = true;
                    }
                }
                // one grey channel (the Y plane of NV21), no rotation
                mDetector = new VTStateDetector(width, height, 1, 0);
            } catch (UnsatisfiedLinkError e) {
                sLibFailed = true;
                LogUtil.e(TAG, "state detector unavailable: " + e.getMessage());
            }
        }
        return mDetector;
    }

    private void deliverRecognizeResult(SdkClient.Resp resp) {
        RecognizeCallback callback = mRecognizeCallback;
        if (resp.code != 0) {
            if (callback != null) {
                callback.onRecognizeFail(resp.code, resp.msg);
            }
            return;
        }
        RecognizeEntity entity = mGson.fromJson(resp.json, RecognizeEntity.class);
        RecognizeEntity.BrsBean brs = entity.getBrs() != null ? entity.getBrs() : new RecognizeEntity.BrsBean();
        if (callback != null) {
            callback.onRecognizeSuccess(brs, resp.elapsed);
        }
        // Reported whatever VTBaseConfigure.isFingerDdEnable() says: the reading layer applies
        // that switch to playback only, after its listener has been told.
        FingerDetectCallback fingerCallback = mFingerDetectCallback;
        if (fingerCallback == null || brs.getData() == null) {
            return;
        }
        RecognizeEntity.FingerBean finger = entity.getFinger();
        if (finger != null && finger.getAbsolute() != null && finger.getRelative() != null
                && finger.getAbsolute().length > 0 && finger.getRelative().length > 0) {
            fingerCallback.onFingerDetectSuccess(finger.getAbsolute(), finger.getRelative());
        } else {
            fingerCallback.onFingerDetectFail(ERR_NO_FINGER, "no fingertip");
        }
    }

    /**
     * The next still frame is uploaded even if the page has not changed since the last upload.
     */
    public void reRecognize() {
        mReRecognize = true;
    }

    /**
     * The book being read; the cloud tries its pages first.
     */
    public void setupBookId(int bookId) {
        mBookId = bookId;
    }

    /**
     * A book chosen by hand; the cloud tries its pages before all others.
     */
    public void setupManualBookId(int bookId) {
        mManualBookId = bookId;
    }

    public void getBookInfo(String securityId, final BookInfoCallback callback) {
        SdkClient.enqueue(SdkClient.get(SdkClient.url("bookinfo", "security_id", securityId)), new SdkClient.Result() {
            @Override
            public void onResult(SdkClient.Resp resp) {
                if (callback == null) {
                    return;
                }
                BookInfoEntity info = resp.code == 0 ? mGson.fromJson(resp.json.get("data"), BookInfoEntity.class) : null;
                if (info != null) {
                    callback.onGetBookSuccess(info);
                } else {
                    callback.onGetBookFail(resp.code, resp.msg);
                }
            }
        });
    }

    /**
     * The address of this reader's reading-record page, shown as a QR code.
     */
    public String getReadRecordQRUrl() {
        String openId = SdkClient.openId();
        HttpUrl url = openId == null ? null : SdkClient.url("record", "openid", openId);
        return url == null ? null : url.toString();
    }

    public String getDeviceID() {
        return SdkClient.deviceId();
    }

    public String getOpenID() {
        return SdkClient.openId();
    }

    /**
     * Hot-zone hit test: the indexes of the shapes that hold the point (x, y). shapes[i] holds
     * x,y pairs; shapeTypes[i] 1 means the rectangle spanned by those points, anything else the
     * polygon through them.
     */
    public int[] getAvailableFDFrameIndexes(float[][] shapes, int[] shapeTypes, float x, float y) {
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; shapes != null && i < shapes.length; i++) {
            float[] shape = shapes[i];
            if (shape == null || shape.length < 4) {
                continue;
            }
            int type = shapeTypes != null && i < shapeTypes.length ? shapeTypes[i] : SHAPE_RECT;
            if (type == SHAPE_RECT ? inBounds(shape, x, y) : inPolygon(shape, x, y)) {
                hits.add(i);
            }
        }
        int[] result = new int[hits.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = hits.get(i);
        }
        return result;
    }

    private static boolean inBounds(float[] pts, float x, float y) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
            minY = Math.min(minY, pts[i + 1]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /** Even-odd rule over the closed polygon through the points. */
    private static boolean inPolygon(float[] pts, float x, float y) {
        int n = pts.length / 2;
        if (n < 3) {
            return inBounds(pts, x, y);
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = pts[2 * i], yi = pts[2 * i + 1], xj = pts[2 * j], yj = pts[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
