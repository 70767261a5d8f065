/*
 * Single OkHttp client behind the biz calls. getCall and postJsonCall resolve the URL, then
 * execute adds a Bearer token from the "token" preference and enqueues the call. OkHttp runs it on
 * its own threads. Results are posted back to the main looper as onSuccess for 2xx and onFailure
 * otherwise, with -1 for transport errors.
 */
package com.app.devlib.util.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.devlib.util.SharedPrefUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

/** OkHttp 异步请求, 结果回到主线程 */
public class ApiRequest {
  private static final ApiRequest instance = new ApiRequest();
  /**
   * One client shares its connection pool and threads across all requests.
   */
  private static final OkHttpClient client = new OkHttpClient();
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  public interface OnResponeListener {
    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, String response);
  }

  public static ApiRequest getInstace() {
    return instance;
  }

  /** 设置了系统属性 ral.server 时, 把 url 的 scheme/host/port 换成它, 保留路径和参数 */
  public static String resolve(String url) {
    String server = System.getProperty("ral.server");
    HttpUrl u = url == null ? null : HttpUrl.parse(url);
    HttpUrl s = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
    if (u == null || s == null) return url;
    // Path and query are kept. If either URL fails HttpUrl.parse, the original url is returned
    // unchanged.
    return u.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build().toString();
  }

  public void getCall(Context context, String url, OnResponeListener listener) {
    execute(context, new Request.Builder().url(resolve(url)), listener);
  }

  public void postJsonCall(Context context, String url, JSONObject body, OnResponeListener listener) {
    // The body is serialised once here, so later changes to the JSONObject do not reach the
    // request.
    execute(context, new Request.Builder().url(resolve(url)).post(RequestBody.create(body.toString(), JSON)), listener);
  }

  private void execute(Context context, Request.Builder builder, OnResponeListener listener) {
    // A null context, or no saved token, sends the request without an Authorization header.
    String token = context == null ? null : SharedPrefUtils.obtainData(context, "token", null);
    if (!TextUtils.isEmpty(token)) builder.header("Authorization", "Bearer " + token);
    // OkHttp calls back on worker threads, so each listener call is posted to the main thread
    // through this handler.
    Handler main = new Handler(Looper.getMainLooper());
    client.newCall(builder.build()).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        main.post(() -> listener.onFailure(-1, e.getMessage()));
      }

      @Override
      public void onResponse(Call call, Response response) {
        int code = response.code();
        String text;
        try {
          // The body is read on the worker thread before posting, because it cannot be read once
          // the response is closed.
          text = response.body().string();
        } catch (IOException e) {
          // A failed body read is reported like a transport error, as -1 with the exception
          // message.
          onFailure(call, e);
          return;
        } finally {
          // Closing in finally releases the connection on both the success and the read-failure
          // paths.
          response.close();
        }
        main.post(() -> {
          // Only the HTTP status decides which callback runs; the body's own code field is checked
          // later by SystemBiz.reply.
          if (code >= 200 && code < 300) listener.onSuccess(code, text);
          else listener.onFailure(code, text);
        });
      }
    });
  }
}
