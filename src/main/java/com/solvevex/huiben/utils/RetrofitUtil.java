/*
 * Builds, once per process, an OkHttp client with fixed timeouts and a Retrofit ApiService that
 * converts JSON with Gson and returns RxJava 2 types. getTestService hands out that single
 * service, and getRequestBody wraps JSON strings for its request bodies.
 */
package com.solvevex.huiben.utils;

import com.cp.huiben.R;
import com.solvevex.huiben.VTApp;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client for the app backend at server_base_url + "app/".
 */
public class RetrofitUtil {
    private static volatile RetrofitUtil sInstance;
    private final ApiService mService;

    private RetrofitUtil() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        // The base URL comes from a string resource read through VTApp, so VTApp must have a
        // context before the first getInstance. The "app/" suffix supplies the trailing slash that
        // Retrofit requires on a base URL.
        mService = new Retrofit.Builder()
                .baseUrl(VTApp.getContext().getString(R.string.server_base_url) + "app/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static RetrofitUtil getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the lock keeps two threads from building two clients.
        if (sInstance == null) {
            synchronized (RetrofitUtil.class) {
                if (sInstance == null) {
                    sInstance = new RetrofitUtil();
                }
            }
        }
        return sInstance;
    }

    public ApiService getTestService() {
        return mService;
    }

    /** A JSON request body. */
    public static RequestBody getRequestBody(String json) {
        // The explicit utf-8 charset makes the JSON text encode as UTF-8 regardless of the
        // platform default.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }
}
