/*
 * Activity that builds a WebView in code with JavaScript enabled and loads the "url" extra.
 * ApiRequest.resolve rewrites the address first.
 */
package com.app.devlib.common;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.util.retrofit.ApiRequest;

/** 显示 extra "url" 的网页 */
public class WebContentActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    // Without a WebViewClient, tapped links would leave this view for an external browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    String url = getIntent().getStringExtra("url");
    if (url != null) webView.loadUrl(ApiRequest.resolve(url));
  }
}
