/*
 * Builds request addresses from the host app's server_base_url string resource plus "sdk/<call>"
 * and the device_id and package query parameters. Each request runs on one shared OkHttp client,
 * and every outcome is reduced to a Resp holding a numeric code, a message, the parsed JSON and
 * the elapsed milliseconds. setContext must come first: until then url() returns null, the request
 * builders pass that null on, and execute turns it into ERR_NOT_ATTACHED. enqueue runs execute on
 * a daemon pool and posts the Resp to the main looper.
 */
package com.dravaren.basesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.dravaren.basesdk.common.utils.LogUtil;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP access to the SDK cloud at the server_base_url setting, under sdk/. Every answer is
 * {"code","msg",...}; network failures become HttpErrCode codes. Work runs on a background pool,
 * results are handed to the main thread.
 */
final class SdkClient {
    private static final String TAG = "SdkClient";
    /** No Context was given to the SDK yet, so there is no server address. */
    static final int ERR_NOT_ATTACHED = 2;
    /**
     * JSON is used for postJson bodies, BINARY for uploaded recognition frames and IMAGE_JPEG for
     * feedback photos.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    static final MediaType BINARY = MediaType.parse("application/octet-stream");
    static final MediaType IMAGE_JPEG = MediaType.parse("image/jpeg");

    /**
     * One client serves every request so connections are pooled; a connect timeout of 5 s or a
     * read or write timeout of 10 s surfaces as a SocketTimeoutException, which execute
     * classifies.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * The cached pool starts threads on demand and reuses idle ones, so concurrent requests never
     * wait behind each other; the threads are daemons and do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "vt-basesdk");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * volatile so a Context set on the caller's thread is seen by pool threads.
     */
    private static volatile Context sContext;

    /**
     * code 0 is success; any other value is the server's code, an HttpErrCode value or
     * ERR_NOT_ATTACHED. json is set only after a successful HTTP status with a body parsed as an
     * object, so callers read it only when code is 0.
     */
    static class Resp {
        int code;
        String msg;
        JsonObject json;
        /**
         * Milliseconds spent on the request, failures included; it stays 0 for a null request.
         */
        long elapsed;
    }

    /** Called on the main thread. */
    interface Result {
        void onResult(Resp resp);
    }

    private SdkClient() {
    }

    /**
     * A null context is ignored, so an earlier one stays; the application context is kept when one
     * exists, so the static field does not hold on to an Activity.
     */
    static void setContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            sContext = app != null ? app : context;
        }
    }

    static Context getContext() {
        return sContext;
    }

    /**
     * The address is looked up by resource name at runtime; the result is null when there is no
     * Context or no such string.
     */
    private static String baseUrl() {
        Context ctx = sContext;
        if (ctx == null) {
            return null;
        }
        int id = ctx.getResources().getIdentifier("server_base_url", "string", ctx.getPackageName());
        if (id == 0) {
            LogUtil.e(TAG, "no server_base_url setting");
            return null;
        }
        String url = ctx.getString(id);
        // A missing trailing slash is added, so appending "sdk/init" adds path segments instead of
        // replacing the last segment of the base.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The address of a call with the common parameters device_id and package plus the given
     * name/value pairs; null before a Context is known.
     */
    static HttpUrl url(String call, String... params) {
        String base = baseUrl();
        // HttpUrl.parse returns null for a malformed address, which is then handled the same way
        // as having no Context.
        HttpUrl url = base == null ? null : HttpUrl.parse(base + "sdk/" + call);
        if (url == null) {
            return null;
        }
        HttpUrl.Builder builder = url.newBuilder()
                .addQueryParameter("device_id", deviceId())
                .addQueryParameter("package", sContext.getPackageName());
        // params are read as name/value pairs, and an odd trailing name is dropped: ("w", "640",
        // "h") adds only w=640.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addQueryParameter(params[i], params[i + 1]);
        }
        return builder.build();
    }

    /**
     * A null url gives a null request, which execute reports as ERR_NOT_ATTACHED.
     */
    static Request get(HttpUrl url) {
        return url == null ? null : new Request.Builder().url(url).get().build();
    }

    static Request post(HttpUrl url, RequestBody body) {
        return url == null ? null : new Request.Builder().url(url).post(body).build();
    }

    static Request postJson(String call, JsonObject body) {
        return post(url(call), RequestBody.create(JSON, body.toString()));
    }

    /**
     * The customised device ID, else (UdidType DRAVAREN_ID) an ID generated once and kept in the
     * SDK's preferences; null when neither is available.
     */
    static synchronized String deviceId() {
        // A non-empty custom ID is returned as-is and never stored; an empty string falls through
        // to the stored ID.
        String custom = VTBaseConfigure.getDeviceID();
        if (custom != null && !custom.isEmpty()) {
            return custom;
        }
        Context ctx = sContext;
        if (ctx == null) {
            return null;
        }
        // The generated ID is a UUID without dashes (32 hex characters), kept under "udid"; the
        // method is synchronized so two threads cannot each generate and store a different ID.
        SharedPreferences sp = ctx.getSharedPreferences("vt_basesdk", Context.MODE_PRIVATE);
        String id = sp.getString("udid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("udid", id).apply();
        }
        return id;
    }

    /**
     * The reader's ID towards the cloud: lower-hex MD5 of "package:deviceId".
     */
    static String openId() {
        Context ctx = sContext;
        String deviceId = deviceId();
        if (ctx == null || deviceId == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((ctx.getPackageName() + ":" + deviceId).getBytes(Charset.forName("UTF-8")));
            // BigInteger(1, …) reads the digest as positive, and %032x pads with leading zeros, so
            // the result is always 32 characters even when the leading digest bytes are 0.
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    static void runOnMain(Runnable runnable) {
        // The runnable is always queued for later, even when the caller is already on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void runInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs the request in the background and hands its outcome to result on the main thread. A
     * null request (no Context yet) yields ERR_NOT_ATTACHED.
     */
    static void enqueue(final Request request, final Result result) {
        // With a null result the request still runs; only execute's log records a failure.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Resp resp = execute(request);
                if (result != null) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            result.onResult(resp);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread.
     */
    static Resp execute(Request request) {
        // Examples: a 404 status gives HTTP_STATUS with "HTTP 404"; a 2xx body
        // {"code":0,"msg":"ok"} gives code 0 and msg "ok"; a missing or JSON-null msg becomes "".
        Resp resp = new Resp();
        if (request == null) {
            resp.code = ERR_NOT_ATTACHED;
            resp.msg = "sdk not attached";
            return resp;
        }
        long start = System.nanoTime();
        // try-with-resources closes the response, which releases the connection on every path.
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                resp.code = HttpErrCode.HTTP_STATUS;
                resp.msg = "HTTP " + response.code();
            } else {
                resp.json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                JsonElement msg = resp.json.get("msg");
                resp.code = resp.json.get("code").getAsInt();
                resp.msg = msg == null || msg.isJsonNull() ? "" : msg.getAsString();
            }
        } catch (SocketTimeoutException e) {
            // Both timeout kinds arrive as SocketTimeoutException, so the message text decides; a
            // null message becomes "null" through valueOf and counts as a read timeout.
            String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.US);
            resp.code = msg.contains("connect") ? HttpErrCode.CONNECT_TIMEOUT : HttpErrCode.READ_TIMEOUT;
            resp.msg = "timeout: " + e.getMessage();
        } catch (ConnectException | UnknownHostException | NoRouteToHostException e) {
            resp.code = HttpErrCode.CONNECT_FAIL;
            resp.msg = "connect failed: " + e.getMessage();
        } catch (IOException e) {
            resp.code = HttpErrCode.IO_ERROR;
            resp.msg = "io error: " + e.getMessage();
        } catch (RuntimeException e) {
            // not JSON, no code, not an object
            resp.code = HttpErrCode.BAD_RESPONSE;
            resp.msg = "bad response: " + e.getMessage();
        }
        // nanoTime is monotonic; dividing by 1,000,000 converts nanoseconds to milliseconds.
        resp.elapsed = (System.nanoTime() - start) / 1000000L;
        if (resp.code != 0) {
            // encodedPath leaves out the query, so device_id and other parameters do not reach the
            // log.
            LogUtil.w(TAG, request.url().encodedPath() + " -> " + resp.code + " " + resp.msg);
        }
        return resp;
    }
}
