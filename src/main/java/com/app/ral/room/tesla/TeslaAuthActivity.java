/*
 * Host for the OAuth page. initViews reads the MsgBean, initListeners turns on JavaScript and
 * installs a client that checks each navigation, and initDatas loads the page. checkCallback sets
 * the result and finishes on the first URL that carries a non-empty code.
 */
package com.app.ral.room.tesla;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.ral.CBaseActivity;
import com.app.ral.R;

/**
 * Shows the `info` MsgBean's OAuth page; when it redirects to a URL with a code, finishes with
 * RESULT_OK and the extras code, code_verifier and email (null when the URL has none).
 */
public class TeslaAuthActivity extends CBaseActivity {
    private WebView webview;
    private MsgBean info;

    @Override
    public int getContentView() {
        return R.layout.tesla_auth_layout;
    }

    @Override
    public void initViews() {
        webview = getView(R.id.webview);
        info = (MsgBean) getIntent().getSerializableExtra("info");
    }

    @Override
    public void initListeners() {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the redirect, since the code has
                // already been taken from it.
                return checkCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Also checked when a page starts, which covers loads that don't pass through
                // shouldOverrideUrlLoading, such as the first loadUrl.
                checkCallback(url);
            }
        });
    }

    @Override
    public void initDatas() {
        if (info != null) {
            webview.loadUrl(info.url);
        }
    }

    private boolean checkCallback(String url) {
        // isFinishing stops a second result when both callbacks see the same URL.
        if (url == null || !url.contains("code=") || isFinishing()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // The contains test above also matches longer names that end in code=, so only an exact
        // code parameter with a value counts.
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        setResult(RESULT_OK, new Intent().putExtra("code", code)
                .putExtra("code_verifier", info == null ? null : info.code_verifier)
                .putExtra("email", uri.getQueryParameter("email")));
        finish();
        return true;
    }
}
