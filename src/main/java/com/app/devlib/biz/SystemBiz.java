/*
 * Shared reply handling for the biz classes, plus app-level calls. reply() turns ApiRequest's raw
 * success and failure text into OnHttpRequestListener results: it reads code and msg with Gson,
 * and only for code 0 parses the text again as a JSONObject for the given Parser. appVersion,
 * getAppTheme and getAppConfig use it to fetch version info, store the theme logo and return the
 * launch config.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;
import com.google.gson.Gson;

import org.json.JSONObject;

public class SystemBiz {
  /**
   * Shared by the biz classes and WindSpeedSetBean for every Gson mapping.
   */
  public static Gson gson = new Gson();

  /** 文本不是 JSON 对象时为 null */
  public static JSONObject getJSONObject(String text) {
    try {
      return new JSONObject(text);
    } catch (Exception e) {
      return null;
    }
  }

  /** code 和 msg; 文本不是 JSON 时为 null */
  public static HttpResultBean getHttpResult(String text) {
    try {
      // Gson returns null for null or empty text, and reply treats that the same as unreadable
      // text.
      return gson.fromJson(text, HttpResultBean.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A parser receives the whole reply, not just data, so each one picks its own path, such as
   * data.token.
   */
  interface Parser<T> {
    T parse(JSONObject reply) throws Exception;
  }

  /** 回复 {code,msg,data}: code 0 时用 parser 取 data; listener 收到 (code, msg, data), 传输或解析失败为 -1 */
  static <T> ApiRequest.OnResponeListener reply(OnHttpRequestListener<T> listener, Parser<T> parser) {
    return new ApiRequest.OnResponeListener() {
      @Override
      public void onSuccess(int statusCode, String response) {
        HttpResultBean result = getHttpResult(response);
        T data = null;
        try {
          // A non-zero code skips parsing, so error replies reach the listener with their own code
          // and msg and null data.
          if (result != null && result.code == 0 && parser != null) data = parser.parse(getJSONObject(response));
        } catch (Exception e) {
          e.printStackTrace();
          // Clearing result turns any parser exception into the -1 outcome below and drops the
          // server's msg.
          result = null;
        }
        if (result == null) listener.onResult(-1, null, null);
        else listener.onResult(result.code, result.msg, data);
      }

      @Override
      public void onFailure(int statusCode, String response) {
        HttpResultBean result = getHttpResult(response);
        // The code is always -1, so callers cannot see the HTTP status. Non-JSON text, such as a
        // transport error message, gives a null msg.
        listener.onResult(-1, result == null ? null : result.msg, null);
      }
    };
  }

  public static void appVersion(Context context, OnHttpRequestListener<AppVersionBean> listener) {
    ApiRequest.getInstace().getCall(context, Urls.app_version,
        reply(listener, obj -> gson.fromJson(obj.getJSONObject("data").toString(), AppVersionBean.class)));
  }

  /** 保存主题 logo 到 "appLogo" */
  public static void getAppTheme(Context context, String edgeNo) {
    ApiRequest.getInstace().getCall(context, Urls.app_theme + "?edgeNo=" + edgeNo, reply((code, msg, logo) -> {
      // Saves only on code 0. A missing logo stores null, which SharedPreferences treats as
      // removing "appLogo". Failures are ignored.
      if (code == 0) SharedPrefUtils.saveData(context, "appLogo", logo);
    }, obj -> obj.getJSONObject("data").optString("logo", null)));
  }

  /** data 对象的 JSON 文本 */
  public static void getAppConfig(Context context, OnHttpRequestListener<String> listener) {
    // data comes back as JSON text, not mapped, and the caller parses it.
    ApiRequest.getInstace().getCall(context, Urls.app_launch, reply(listener, obj -> obj.getJSONObject("data").toString()));
  }
}
