/*
 * Declares the backend's endpoints for Retrofit with RxJava Observables. Every call but download
 * is a POST whose path resolves against the base URL. It sends either a request body or multipart
 * parts, and maps the answer to the bean named in the return type, or leaves it untyped as Object.
 * download alone is a GET against a full URL.
 */
package com.solvevex.huiben.utils;

import com.solvevex.huiben.interfaces.BannerBean;
import com.solvevex.huiben.interfaces.OpenBean;
import com.solvevex.huiben.interfaces.QR_Bean;
import com.solvevex.huiben.interfaces.QR_LoginBean;
import com.solvevex.huiben.interfaces.WXAuthBean;

import java.util.List;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The app backend's calls (relative to server_base_url + "app/"). Each JSON body is a signed map,
 * see SignatureUtil.
 */
public interface ApiService {
    @POST("Login")
    Observable<WXAuthBean> Login(@Body RequestBody body);

    @POST("getADVERT")
    Observable<OpenBean> getADVERT(@Body RequestBody body);

    @POST("getQRcode")
    Observable<QR_Bean> getQRcode(@Body RequestBody body);

    @POST("getQRcode_Login")
    Observable<QR_LoginBean> getQRcode_Login(@Body RequestBody body);

    @POST("getWXauth")
    Observable<WXAuthBean> getWXauth(@Body RequestBody body);

    @POST("postERRLOGT")
    Observable<WXAuthBean> postERRLOGT(@Body RequestBody body);

    /**
     * Answers typed as Object are parsed but not mapped to a bean; callers get whatever the
     * converter produces.
     */
    @POST("Wtopenid")
    Observable<Object> Wtopenid(@Body RequestBody body);

    /**
     * A multipart form: each list entry becomes one part of the request.
     */
    @Multipart
    @POST("DoUpload")
    Observable<Object> DoUpload(@Part List<MultipartBody.Part> parts);

    @POST("Cartoon")
    Observable<Object> Cartoon(@Body RequestBody body);

    @POST("getBanner")
    Observable<BannerBean> getBanner(@Body RequestBody body);

    /** Streams a file from an absolute url; range is "bytes=N-" to resume at byte N. */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Header("Range") String range, @Url String url);
}
