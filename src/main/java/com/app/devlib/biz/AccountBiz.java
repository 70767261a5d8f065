/*
 * Static account calls built on ApiRequest. Each builds a JSON body or URL and routes the
 * {code,msg,data} reply through SystemBiz.reply to the caller's listener. login also hands the
 * MQTT credentials and subscription topics to MqttBiz and saves the token under "token";
 * ApiRequest reads that key to add the Authorization header to later calls, and logout clears it.
 * The profile, feedback and password updates share one key/value POST helper.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Urls;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBiz {

  /** 成功时保存 token, 并把 MQTT 账号和订阅主题交给 MqttBiz; listener 收到 token */
  public static void login(Context context, String username, String password, OnHttpRequestListener<String> listener) {
    JSONObject body = new JSONObject();
    try {
      body.put("username", username);
      body.put("password", password);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The parser runs only for code 0. A missing data or token field throws before any MQTT values
    // or the token are stored, and SystemBiz.reply reports that as -1.
    ApiRequest.getInstace().postJsonCall(context, Urls.account_login, body, SystemBiz.reply(listener, obj -> {
      JSONObject data = obj.getJSONObject("data");
      String token = data.getString("token");
      JSONObject mqtt = data.optJSONObject("mqtt");
      if (mqtt != null) {
        MqttBiz.getInstance().updateMqttParams(mqtt.optString("username"), mqtt.optString("password"));
        List<String> subs = new ArrayList<>();
        JSONArray arr = mqtt.optJSONArray("subscriptions");
        // The null check is in the loop condition, so a missing subscriptions array still replaces
        // MqttBiz.subscriptions, with an empty list.
        for (int i = 0; arr != null && i < arr.length(); i++) subs.add(arr.getString(i));
        MqttBiz.subscriptions = subs;
      }
      // The token is saved before the listener is called, so requests the listener starts already
      // carry it.
      SharedPrefUtils.saveData(context, "token", token);
      return token;
    }));
  }

  public static void getUserInfo(Context context, OnHttpRequestListener<AccountBean> listener) {
    ApiRequest.getInstace().getCall(context, Urls.user_info, SystemBiz.reply(listener,
        obj -> SystemBiz.gson.fromJson(obj.getJSONObject("data").toString(), AccountBean.class)));
  }

  public static void logout(Context context, OnHttpRequestListener listener) {
    // This wraps the caller's listener so the token is cleared on every outcome, transport failure
    // included, before code and msg are forwarded. With the null parser, data is always null.
    ApiRequest.getInstace().postJsonCall(context, Urls.exit_login, new JSONObject(), SystemBiz.reply((code, msg, data) -> {
      SharedPrefUtils.saveData(context, "token", null);
      listener.onResult(code, msg, data);
    }, null));
  }

  public static void updateUserInfo(Context context, String userNickname, OnHttpRequestListener listener) {
    post(context, Urls.update_userinfo, listener, "userNickname", userNickname);
  }

  public static void commitFeedback(Context context, String uuid, String content, OnHttpRequestListener listener) {
    post(context, Urls.commit_feedback, listener, "uuid", uuid, "content", content);
  }

  public static void updatePassword(Context context, String oldPassword, String newPassword, OnHttpRequestListener listener) {
    post(context, Urls.update_password, listener, "oldPassword", oldPassword, "newPassword", newPassword);
  }

  /** keyValues: 键, 值, 键, 值 ... */
  private static void post(Context context, String url, OnHttpRequestListener listener, String... keyValues) {
    JSONObject body = new JSONObject();
    try {
      // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, which
      // the catch prints, so the body is sent with only the earlier pairs. A null value leaves its
      // key out, per org.json put.
      for (int i = 0; i < keyValues.length; i += 2) body.put(keyValues[i], keyValues[i + 1]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // With a null parser the listener gets only code and msg; data stays null.
    ApiRequest.getInstace().postJsonCall(context, url, body, SystemBiz.reply(listener, null));
  }
}
