/*
 * Singleton HTTP helper over one shared OkHttpClient. get puts params in the query and post sends
 * them as JSON; both hand over to execute. execute adds a bearer token when one is given, runs the
 * call synchronously, and passes a 2xx body to the callback's onResponse for parsing; any other
 * status or an IOException goes to onError.
 */
package com.app.ral.room.tesla;

import android.text.TextUtils;

import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls of the Tesla account service. They run synchronously on the calling thread (never the main
 * thread) and call the callback there, so several calls in a row see each other's results.
 */
public class OkHttpUtils {
    private static final OkHttpUtils instance = new OkHttpUtils();
    private final OkHttpClient client = new OkHttpClient();

    public static OkHttpUtils getInstace() {
        return instance;
    }

    /**
     * params go into the query.
     */
    public <T> void get(String url, Map<String, String> params, String token, AbstractNetWorkCallback<T> callback) {
        HttpUrl.Builder builder = HttpUrl.get(ApiRequest.resolve(url)).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter encodes each key and value, so callers pass them raw.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        execute(new Request.Builder().url(builder.build()), token, callback);
    }

    /**
     * params go as a JSON body.
     */
    public <T> void post(String url, Map<String, String> params, String token, AbstractNetWorkCallback<T> callback) {
        // A null params map still sends an empty JSON object, {}.
        String json = new Gson().toJson(params == null ? new HashMap<String, String>() : params);
        execute(new Request.Builder().url(ApiRequest.resolve(url)).post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))), token, callback);
    }

    private <T> void execute(Request.Builder builder, String token, AbstractNetWorkCallback<T> callback) {
        // A null or empty token sends the request without an Authorization header.
        if (!TextUtils.isEmpty(token)) {
            builder.header("Authorization", "Bearer " + token);
        }
        int code;
        String body;
        // try-with-resources closes the response and frees its connection, so the body is read to
        // a string inside the block.
        try (Response response = client.newCall(builder.build()).execute()) {
            code = response.code();
            body = response.body().string();
        } catch (IOException e) {
            callback.onError(e.getMessage());
            return;
        }
        if (code >= 200 && code < 300) {
            callback.onResponse(body);
        } else {
            // A reply outside 2xx still carries its body into the error text, e.g. the status 401
            // followed by the server's message.
            callback.onError(code + " " + body);
        }
    }
}
