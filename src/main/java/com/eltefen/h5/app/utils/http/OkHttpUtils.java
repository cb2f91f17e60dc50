/*
 * Sends GET and POST requests through one shared OkHttpClient and hands each answer back on the
 * main thread. Both methods build their headers in request(), then enqueue() runs the call on
 * OkHttp's threads. The body is read on those threads, and the result is posted through a
 * main-looper Handler.
 */
package com.eltefen.h5.app.utils.http;

import android.os.Handler;
import android.os.Looper;

import com.eltefen.h5.app.utils.Constants;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The HTTP calls that the pages make through the app, with the user's auth (to the app's own
 * backend only), the language and the platform as headers.
 */
public class OkHttpUtils {

    /**
     * Created on the first getInstance call and kept for the process; all callers share the client
     * and its connection pool.
     */
    private static OkHttpUtils mInstance;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized OkHttpUtils getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpUtils();
        }
        return mInstance;
    }

    /**
     * The answer of a call, on the main thread, with the body already read.
     */
    public interface RealCallback {
        void onResponse(Call call, Response response);

        void onFailure(Call call, IOException e);
    }

    /**
     * GET with the map as query parameters.
     */
    public void get(String auth, String language, String url, Map<String, String> params, RealCallback callback) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL, here on the caller's
        // thread, so no callback runs.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The builder percent-encodes each pair; a null map leaves the URL unchanged.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        HttpUrl target = urlBuilder.build();
        // The same built URL serves both the host check and the request, so the two always agree.
        enqueue(request(auth, language, target).url(target).get().build(), callback);
    }

    public void post(String auth, String language, String url, RequestBody body, RealCallback callback) {
        enqueue(request(auth, language, HttpUrl.get(url)).url(url).post(body).build(), callback);
    }

    private Request.Builder request(String auth, String language, HttpUrl target) {
        // A null language is sent as an empty header rather than left out.
        Request.Builder builder = new Request.Builder()
                .header("platform", Constants.platform)
                .header("language", language == null ? "" : language);
        // A page may name any host; the user's auth goes only to the host of BASE_SYSTEM_URL.
        if (auth != null && target.host().equals(HttpUrl.get(Constants.BASE_SYSTEM_URL).host())) {
            builder.header("auth", auth);
        }
        return builder;
    }

    private void enqueue(Request request, final RealCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Network failures, timeouts and cancelled calls all arrive here and reach the
                // callback on the main thread.
                mainHandler.post(() -> callback.onFailure(call, e));
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read here, off the main thread; the callback gets a copy of it.
                ResponseBody body = response.body();
                // bytes() reads the whole body and closes it; a missing body counts as empty.
                byte[] bytes = body == null ? new byte[0] : body.bytes();
                // The copy keeps the status and headers but carries the buffered bytes, so the
                // callback can read the body on the main thread without touching the network.
                final Response buffered = response.newBuilder()
                        .body(ResponseBody.create(body == null ? null : body.contentType(), bytes))
                        .build();
                mainHandler.post(() -> callback.onResponse(call, buffered));
            }
        });
    }
}
