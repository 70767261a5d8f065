/*
 * Device calls for smart-home equipment. Two GETs map the reply's data object with Gson into
 * DeviceBean or StatusBean. One POST sets a single property on a device. All go through ApiRequest
 * and SystemBiz.reply, so a transport or parse failure reaches the listener as -1 with null data.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.DeviceBean;
import com.app.devlib.models.StatusBean;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;

import org.json.JSONObject;

public class SmartHomeBiz {

  public static void getDeviceProperties(Context context, String deviceNo, OnHttpRequestListener<DeviceBean> listener) {
    ApiRequest.getInstace().getCall(context, Urls.device_iot_info + "?deviceNo=" + deviceNo, SystemBiz.reply(listener,
        obj -> SystemBiz.gson.fromJson(obj.getJSONObject("data").toString(), DeviceBean.class)));
  }

  public static void getDeviceStatus(Context context, String deviceNo, OnHttpRequestListener<StatusBean> listener) {
    ApiRequest.getInstace().getCall(context, Urls.device_status + "?deviceNo=" + deviceNo, SystemBiz.reply(listener,
        obj -> SystemBiz.gson.fromJson(obj.getJSONObject("data").toString(), StatusBean.class)));
  }

  /** 发送 {"deviceNo":..,"properties":{propertyId:value}} */
  public static void sendCommand(Context context, String deviceNo, String propertyId, Object value, OnHttpRequestListener listener) {
    JSONObject body = new JSONObject();
    try {
      body.put("deviceNo", deviceNo);
      // value keeps its JSON type; for example ("temp", 24) sends {"temp":24} and a boolean is
      // sent as true or false.
      body.put("properties", new JSONObject().put(propertyId, value));
    } catch (Exception e) {
      e.printStackTrace();
    }
    // With a null parser, only code and msg reach the listener.
    ApiRequest.getInstace().postJsonCall(context, Urls.device_commands, body, SystemBiz.reply(listener, null));
  }
}
