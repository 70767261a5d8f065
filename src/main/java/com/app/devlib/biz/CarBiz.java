/*
 * Car calls and the shared state they leave behind. getDeviceGroup fetches the car devices under
 * an edge host and caches them in the static cars list. postTeslaInfo sends Tesla binding details
 * and passes on the raw reply without parsing it. The static bind fields hold values collected
 * step by step during authorisation, and teslaModelMap turns model codes into display names.
 */
package com.app.devlib.biz;

import android.content.Context;

import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.CarBean;
import com.app.devlib.util.Urls;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarBiz {
  /** 特斯拉授权绑定过程中逐步得到的值 */
  public static String bindToken, bindCarId, vin, bindModelName, bindDeviceNo;
  /**
   * Keys must match exactly, e.g. "model3"; any other code returns null.
   */
  public static Map<String, String> teslaModelMap = new HashMap<>();
  /**
   * Starts empty and is replaced, not merged, each time getDeviceGroup parses a list.
   */
  public static List<CarBean> cars = new ArrayList<>();

  static {
    teslaModelMap.put("models", "Model S");
    teslaModelMap.put("model3", "Model 3");
    teslaModelMap.put("modelx", "Model X");
    teslaModelMap.put("modely", "Model Y");
  }

  /** 主机下的车辆设备, 同时存入 cars */
  public static void getDeviceGroup(Context context, String edgeNo, OnHttpRequestListListener<CarBean> listener) {
    String url = Urls.smartHome_deviceGroups + "?edgeNo=" + edgeNo + "&type=car";
    ApiRequest.getInstace().getCall(context, url, SystemBiz.reply((code, msg, data) -> {
      // data is non-null only when code was 0 and parsing succeeded, so any error keeps the
      // previous cars list.
      if (data != null) cars = data;
      listener.onResult(code, msg, data);
    }, obj -> {
      JSONArray arr = obj.getJSONArray("data");
      List<CarBean> list = new ArrayList<>();
      // getString turns an object element into its JSON text, which Gson then maps to CarBean.
      for (int i = 0; i < arr.length(); i++) list.add(SystemBiz.gson.fromJson(arr.getString(i), CarBean.class));
      return list;
    }));
  }

  /** listener 收到 (0 或 -1, 回复原文, 回复原文) */
  public static void postTeslaInfo(Context context, String edgeNo, String deviceNo, String modelName, String vin, String token,
                                   OnHttpRequestListener<String> listener) {
    JSONObject body = new JSONObject();
    try {
      body.put("edgeNo", edgeNo).put("deviceNo", deviceNo).put("modelName", modelName).put("vin", vin).put("token", token);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // This uses a raw listener instead of SystemBiz.reply, so the body's code is never checked.
    // Any 2xx gives 0 and anything else gives -1; for transport errors the response text is the
    // exception message.
    ApiRequest.getInstace().postJsonCall(context, Urls.tesla_protocol, body, new ApiRequest.OnResponeListener() {
      @Override
      public void onSuccess(int statusCode, String response) {
        listener.onResult(0, response, response);
      }

      @Override
      public void onFailure(int statusCode, String response) {
        listener.onResult(-1, response, response);
      }
    });
  }
}
