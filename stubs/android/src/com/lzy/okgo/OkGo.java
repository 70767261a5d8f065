// Stand-in for OkGo (not served by any registry): downloads a file with OkHttp.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.app.devlib.util.retrofit.ApiRequest;
import com.lzy.okgo.callback.FileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkGo {
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;

    private OkGo(String url) {
        this.url = url;
    }

    public static OkGo post(String url) {
        return new OkGo(url);
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // POSTs an empty body and saves the reply into the callback's folder.
    public void execute(FileCallback cb) {
        Request request = new Request.Builder().url(ApiRequest.resolve(url)).post(RequestBody.create(new byte[0])).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onMain(() -> cb.onError(call, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    List<String> seg = call.request().url().pathSegments();
                    // The name falls back only to the URL's last path segment, while OkGo first
                    // looks at the response's Content-Disposition header.
                    String name = cb.destFileName != null ? cb.destFileName : seg.get(seg.size() - 1);
                    File dir = new File(cb.destFileDir);
                    dir.mkdirs();
                    File file = new File(dir, name.isEmpty() ? "download" : name);
                    long total = body.contentLength(), done = 0, start = System.currentTimeMillis(), shown = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            if (now - shown >= 100 || done == total) {
                                shown = now;
                                long cur = done, speed = done * 1000 / Math.max(1, now - start);
                                onMain(() -> cb.downloadProgress(cur, total, total > 0 ? (float) cur / total : 0, speed));
                            }
                        }
                    }
                    onMain(() -> cb.onSuccess(file, call, response));
                } catch (Exception e) {
                    onMain(() -> cb.onError(call, response, e));
                }
            }
        });
    }
}
