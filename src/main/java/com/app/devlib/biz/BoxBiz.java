/*
 * Static request helpers for the hub ("edge") screens: system state, hub list, electricity
 * records, weather, notices, room groups and room details, plus write calls for mode, scene, wind
 * speed, temperature, power and runtime windows. Each method builds a GET URL or a JSON POST body,
 * hands it to the ApiRequest singleton, and parses the reply in an anonymous OnResponeListener.
 * Every path ends in listener.onResult(code, msg, payload): code 0 with a parsed payload on
 * success, the server code for most write calls, and -1 with null when the transport fails or any
 * parse step throws, because each catch routes into onFailure. Parsing also fills the two static
 * maps below and, in getBoxs, the selected hub in App and shared preferences.
 */
package com.app.devlib.biz;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.app.devlib.app.App;
import com.app.devlib.listeners.OnHttpRequestListListener;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AirQualityBean;
import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.models.ModeEleBean;
import com.app.devlib.models.NoticeBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.models.TempSetBean;
import com.app.devlib.models.TempTendBean;
import com.app.devlib.models.WeatherBean;
import com.app.devlib.models.WindSpeedSetBean;
import com.app.devlib.util.JsonUtils;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.retrofit.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxBiz {
	
	/**
	 * Air quality entries keyed by their key field, filled by getSystemState; entries are never
	 * removed here, so a later reply overwrites same-key items and keeps keys it no longer
	 * contains.
	 */
	public static Map<String, AirQualityBean> airQualityMap = new HashMap<>();
	/**
	 * Every room item from the latest getAreaGroupList reply, keyed by deviceNo; it is cleared at
	 * the start of each successful reply, so it holds only the newest response.
	 */
	public static Map<String, AreaGroupBean> allAreaMap = new HashMap<>();

	/**
	 * 获取系统主页中模式和空气质量
	 */
	public static void getSystemState(Context context, String boxNo, OnHttpRequestListener<SystemStateBean> listener){
		// The hub number goes straight into the query string as given.
		String url = "https://app.vendor.example/system/home/systemState?edgeNo=" + boxNo;
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					// Any missing object or array below (airQuality, system, runtime, list) makes
					// a getJSONObject or getJSONArray call throw, which sends the whole call to
					// onFailure with -1 instead of a partial model.
					JSONObject data = SystemBiz.getJSONObject(response).getJSONObject("data");
					
					SystemStateBean model = new SystemStateBean();
					JSONObject obj = data.getJSONObject("airQuality");
					model.deviceNo = JsonUtils.validStringIsNull(obj, "deviceNo");
					JSONArray dataArr = obj.getJSONArray("data");
					if(dataArr != null && dataArr.length() > 0){
						for (int i=0; i< dataArr.length(); i++) {
							AirQualityBean item = SystemBiz.gson.fromJson(dataArr.getString(i), AirQualityBean.class);
							// Besides building the returned list, each item is also cached in the
							// shared airQualityMap; two items with the same key leave only the
							// later one in the map but both in the list.
							airQualityMap.put(item.key, item);
							model.airQualitys.add(item);
						}
					}
					
					obj = data.getJSONObject("system");
					model.systemSwitch = JsonUtils.validBooleanIsNull(obj, "systemSwitch");
					model.mode = JsonUtils.validStringIsNull(obj, "mode");
					model.scene = JsonUtils.validStringIsNull(obj, "scene");
					model.fanSpeed = JsonUtils.validStringIsNull(obj, "fanSpeed");
					// status is read from the top-level data object, not from the system object
					// used by the three lines above.
					model.status = JsonUtils.validIntIsNull(data, "status");

					model.runtime = new SystemStateBean.Runtime();
					JSONObject runtimeObj = data.getJSONObject("runtime");
					model.runtime.enable = JsonUtils.validBooleanIsNull(runtimeObj, "enable");
					model.runtime.list = new ArrayList<>();
					JSONArray listArray = runtimeObj.getJSONArray("list");
					// Each runtime window becomes a two-key map of startTime and endTime strings;
					// a window missing either key throws and fails the whole request.
					for (int j=0; j<listArray.length();j++) {
						JSONObject jobj = listArray.getJSONObject(j);
						String startTime = jobj.getString("startTime");
						String endTime = jobj.getString("endTime");

						Map<String, String> listItem = new HashMap<String, String>();
						listItem.put("startTime", startTime);
						listItem.put("endTime", endTime);
						model.runtime.list.add(listItem);
					}
					listener.onResult(0, null, model);
				} catch (Exception e) {
					e.printStackTrace();
					// Calling onFailure here reuses the failure path so that parse errors and
					// transport errors look the same to the caller.
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 获取box列表
	 */
	public static void getBoxs(final Context context, final OnHttpRequestListListener<BoxBean> listener){
		String url = "https://app.vendor.example/system/home/listEdge";
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					// Each array element is handed to Gson as its JSON string, so BoxBean fields
					// follow Gson's name mapping.
					JSONArray arr = SystemBiz.getJSONObject(response).getJSONArray("data");
					List<BoxBean> boxs = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						BoxBean item = SystemBiz.gson.fromJson(arr.getString(i), BoxBean.class);
						boxs.add(item);
					}

					// Chooses the selected hub: the saved "select_box" value wins if it matches an
					// edgeNo in the reply. For example, with saved "B2" and hubs [B1, B2], B2 is
					// selected and the preference is left as it is; with saved "B9", B1 is
					// selected and written back.
					if(!boxs.isEmpty()){
						String currentSave = SharedPrefUtils.obtainData(context, "select_box", "");
						for (BoxBean box : boxs) {
							if(box.edgeNo.equals(currentSave)){
								App.selectBoxDeviceNo = currentSave;
								listener.onResult(0, null, boxs);
								// Returning here skips the fallback below, so a matching saved hub
								// is not saved again.
								return;
							}
						}

						// 本地没有获取到box缓存 或 缓存失效  默认选中第一台
						App.selectBoxDeviceNo = boxs.get(0).edgeNo;
						SharedPrefUtils.saveData(context, "select_box", App.selectBoxDeviceNo);
					}
					// An empty list still reports success (code 0), and the selected hub in App
					// and the preference stay unchanged.
					listener.onResult(0, null, boxs);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 获取今日用电记录
	 */
	public static void getTodayElecLogs(Context context, String boxNo, int type, OnHttpRequestListListener<TempTendBean> listener){
		// type is passed through unchanged; its meaning is decided by the server.
		String url = "https://app.vendor.example/system/home/getElecRecord?edgeNo=" + boxNo + "&type=" + type;
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONArray dataArr = SystemBiz.getJSONObject(response).getJSONArray("data");
					List<TempTendBean> models = new ArrayList<>();
					for (int i = 0; i < dataArr.length(); i++) {
						TempTendBean item = SystemBiz.gson.fromJson(dataArr.getString(i), TempTendBean.class);
						models.add(item);
					}
					listener.onResult(0, null, models);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 设置运行模式
	 */
	public static void changeMode(Context context, String boxNo, String mode, boolean onOff, OnHttpRequestListener listener) {
		// Body fields are edgeNo, mode and switch, where switch carries the onOff flag.
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("edgeNo", boxNo);
			reqMap.put("mode", mode);
			reqMap.put("switch", onOff);
			String url = "https://app.vendor.example/system/business/changeMode";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {
				
				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						JSONObject obj = new JSONObject(response);
						// This reply is parsed with a plain JSONObject, not SystemBiz, so a
						// non-zero code is passed on together with the server's msg and no toast
						// is shown.
						int code = obj.getInt("code");
						if(code != 0){
							String msg = obj.getString("msg");
							listener.onResult(code, msg, null);
							return;
						}
						listener.onResult(0, "", null);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置工况
	 */
	public static void changeScene(final Context context, String edgeNo, String scene, final OnHttpRequestListener listener){
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("edgeNo", edgeNo);
			reqMap.put("scene", scene);
			// switch is always sent as true for scene changes.
			reqMap.put("switch", true);
			String url = "https://app.vendor.example/system/business/changeScene";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						HttpResultBean obj = SystemBiz.getHttpResult(response);
						// Shows the server msg as a toast when the code is non-zero, then passes
						// the same code, msg and parsed result object to the caller.
						showRequestErr(context, obj.code,  obj.msg);
						listener.onResult(obj.code, obj.msg, obj);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置风速
	 */
	public static void changeWindSpeed(final Context context, String edgeNo, String windSpeed, final OnHttpRequestListener listener){
		// An empty or null speed returns at once, without a request and without calling the
		// listener.
		if(TextUtils.isEmpty(windSpeed)) return;
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("edgeNo", edgeNo);
			reqMap.put("windSpeed", windSpeed);
			reqMap.put("switch", true);
			String url = "https://app.vendor.example/system/business/changeWindSpeed";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						HttpResultBean obj = SystemBiz.getHttpResult(response);
						// When SystemBiz.getHttpResult yields null, the reply is only printed and
						// the listener is not called for this success callback.
						if(obj != null){
							showRequestErr(context, obj.code,  obj.msg);
							listener.onResult(obj.code, obj.msg, obj);
						}else{
							System.out.println("///onSuccess" +statusCode+" -" + response);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取天气
	 */
	public static void getWeather(Context context, final OnHttpRequestListener<WeatherBean> listener){
		ApiRequest.getInstace().getCall(context, "https://app.vendor.example/system/home/cityWeather", new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject obj = SystemBiz.getJSONObject(response);
					// The data field is read as a string and parsed by Gson, so it works whether
					// the server sends data as a nested object or as a JSON string.
					WeatherBean weather = SystemBiz.gson.fromJson(JsonUtils.validStringIsNull(obj, "data"), WeatherBean.class);
					listener.onResult(0, null, weather);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
		
	}
	
	public static void getNoticeList(Context context, int type, OnHttpRequestListListener<NoticeBean> listener){
		String url = "https://app.vendor.example/system/home/listNotice";
		// type 0 selects the systemInfo endpoint; every other value uses listNotice. Both replies
		// are parsed into the same NoticeBean list.
		if(type == 0){
			url = "https://app.vendor.example/system/home/systemInfo";
		}
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONArray arr = SystemBiz.getJSONObject(response).getJSONArray("data");
					List<NoticeBean> noticeBeans = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						NoticeBean item = SystemBiz.gson.fromJson(arr.getString(i), NoticeBean.class);
						noticeBeans.add(item);
					}
					listener.onResult(0, null, noticeBeans);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 设置页面 房间集合Tab
	 */
	public static void getAreaGroupList(Context context, String edgeNo, final OnHttpRequestListListener<AreaGroupBean> listener){
		String url = "https://app.vendor.example/system/smartHome/deviceGroups?edgeNo=" + edgeNo;
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			// Held on the anonymous listener, so it keeps the last item with deviceId -1 seen in
			// any group of the reply.
			AreaGroupBean usesAreaBean = null;
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					// Cleared before parsing, so if parsing fails partway the map keeps only the
					// items read before the failure.
					allAreaMap.clear();

					JSONArray arr = SystemBiz.getJSONObject(response).getJSONArray("data");
					List<AreaGroupBean> groupBeans = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						// Each group is built from its id and name, then gets an areaMap that
						// buckets its items by areaName in reply order. For example, items in
						// rooms A, B, A give A to [1, 3] and B to [2].
						AreaGroupBean group = new AreaGroupBean(JsonUtils.validIntIsNull(obj, "id"), JsonUtils.validStringIsNull(obj, "name"));
						groupBeans.add(group);

						JSONArray dataArr = obj.getJSONArray("list");
						// A group whose list is empty gets no areaMap from this block.
						if(dataArr != null && dataArr.length() > 0){
							Map<String, List<AreaGroupBean>> areaMap = new HashMap<>();
							for (int j=0; j< dataArr.length(); j++) {
								AreaGroupBean item = SystemBiz.gson.fromJson(dataArr.getString(j), AreaGroupBean.class);
								// Items are keyed by deviceNo across all groups, so a deviceNo
								// that appears in two groups keeps only the later item.
								allAreaMap.put(item.deviceNo, item);
								if(item.deviceId == -1){
									usesAreaBean = item;
								}
								
								List<AreaGroupBean> items = areaMap.get(item.areaName);
								if(items == null){
									items = new ArrayList<>();
									areaMap.put(item.areaName, items);
								}
								items.add(item);
							}
							
							group.areaMap = areaMap;
						}

						// After each group, once an item with deviceId -1 has been seen, the first
						// group's areaMap gets a one-item list under a fixed key, replacing any
						// earlier entry under that key.
						if(usesAreaBean != null){
							groupBeans.get(0).areaMap.put("常用房间", new ArrayList<AreaGroupBean>() {
								{
									add(usesAreaBean);
								}
							});
						}
					}
					listener.onResult(0, null, groupBeans);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 设置页面 房间详情
	 */
	public static void getAreaDetail(Context context, int deviceId, final OnHttpRequestListener<AreaDetailBean> listener){
		String url = "https://app.vendor.example/system/smartHome/getInfo?deviceId=" + deviceId;
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONObject obj = SystemBiz.getJSONObject(response).getJSONObject("data");
					AreaDetailBean detailBean = new AreaDetailBean();
					detailBean.deviceId = JsonUtils.validIntIsNull(obj, "deviceId");
					// These three fields use the NoDecode variant of the string reader, while name
					// uses validStringIsNull.
					detailBean.deviceNo = JsonUtils.validStringIsNullNoDecode(obj, "deviceNo");
					detailBean.coEquipType = JsonUtils.validStringIsNullNoDecode(obj, "coEquipType");
					detailBean.heEquipType = JsonUtils.validStringIsNullNoDecode(obj, "heEquipType");
					detailBean.name = JsonUtils.validStringIsNull(obj, "name");
					
					// properties is read with optJSONObject, so a missing block gives null and
					// only skips the property parsing below. runtime, read next with
					// getJSONObject, is required, and a missing runtime fails the whole call.
					JSONObject proItem = obj.optJSONObject("properties");

					JSONObject runtimeObj = obj.getJSONObject("runtime");
					detailBean.runtime = new AreaDetailBean.Runtime();
					detailBean.runtime.enable = JsonUtils.validBooleanIsNull(runtimeObj, "enable");
					detailBean.runtime.list = new ArrayList<>();
					JSONArray listArray = runtimeObj.getJSONArray("list");
					for (int j=0; j<listArray.length();j++) {
						JSONObject jobj = listArray.getJSONObject(j);
						String startTime = jobj.getString("startTime");
						String endTime = jobj.getString("endTime");

						Map<String, String> listItem = new HashMap<String, String>();
						listItem.put("startTime", startTime);
						listItem.put("endTime", endTime);
						detailBean.runtime.list.add(listItem);
					}
					
					if(proItem != null){
						detailBean.humidity = JsonUtils.validStringIsNull(proItem.optJSONObject("humidity"), "value");//湿度
						detailBean.temperature = JsonUtils.validStringIsNull(proItem.optJSONObject("temperature"), "value");//当前温度 

						// The mode's dataType.elements lists every selectable mode. Each element
						// is indexed in modeEleMap by value and added to modeEleList in order, and
						// the one whose value equals the current mode becomes detailBean.mode.
						JSONObject modeItem = proItem.optJSONObject("mode");
						if(modeItem != null){
							String mode = JsonUtils.validStringIsNull(modeItem, "value");
							JSONObject modeAllObj = modeItem.optJSONObject("dataType");
							if(modeAllObj != null){
								JSONArray modeAllArr = modeAllObj.optJSONArray("elements");
								if(modeAllArr != null && modeAllArr.length() > 0){
									detailBean.modeEleList = new ArrayList<>();
									for (int j = 0; j < modeAllArr.length(); j++) {
										ModeEleBean item = SystemBiz.gson.fromJson(modeAllArr.getString(j), ModeEleBean.class);
										detailBean.modeEleMap.put(item.value, item);

										detailBean.modeEleList.add(item);
										// When no element matches the current value,
										// detailBean.mode keeps whatever the bean held before.
										if(item.value.equals(mode)){
											detailBean.mode = item;
										}
									}
								}
							}
						}
						JSONObject switchItem = proItem.optJSONObject("switch");
						if(switchItem != null){
							// The boolean switch state is turned into the device's own labels. For
							// example, value true with trueValue "1" gives switchValue "1". If
							// dataType is missing, the labels keep their earlier values in the
							// bean.
							boolean switchValue =  JsonUtils.validBooleanIsNull(switchItem, "value");//开关
							JSONObject swichObj = switchItem.optJSONObject("dataType");//开关
							if(swichObj != null){
								detailBean.switchFalseValue = JsonUtils.validStringIsNull(swichObj, "falseValue");
								detailBean.switchTrueValue = JsonUtils.validStringIsNull(swichObj, "trueValue");
							}
							detailBean.switchValue = switchValue? detailBean.switchTrueValue : detailBean.switchFalseValue;
						}
						
						// A single tempSet property is used when present. Otherwise the
						// temperature comes from coTempSet when the selected mode's key contains
						// "refrigeration", and from heTempSet in every other case.
						JSONObject tempSetItem = proItem.optJSONObject("tempSet");
						if(tempSetItem != null){
							String tempType = JsonUtils.validStringIsNull(tempSetItem, "dataType");//tempSet-dateType
							if(!TextUtils.isEmpty(tempType)){
								// dataType is read as a JSON string and parsed by Gson into the
								// range bean, and value is then stored on that bean.
								detailBean.tempSet = SystemBiz.gson.fromJson(tempType, TempSetBean.class) ;
							}
							detailBean.tempSet.value = JsonUtils.validStringIsNull(tempSetItem, "value");
						}else{
							JSONObject coTempSetObj = proItem.optJSONObject("coTempSet");//coTempSet
							JSONObject heTempSetObj = proItem.optJSONObject("heTempSet");//heTempSet
							if(coTempSetObj != null || heTempSetObj != null){
								if(detailBean.mode.key.contains("refrigeration")){
									String tempType = JsonUtils.validStringIsNull(coTempSetObj, "dataType");//制冷
									if(!TextUtils.isEmpty(tempType)){
										detailBean.tempSet = SystemBiz.gson.fromJson(tempType, TempSetBean.class) ;
									}
									detailBean.tempSet.value = JsonUtils.validStringIsNull(coTempSetObj, "value");
								}else{
									String tempType = JsonUtils.validStringIsNull(heTempSetObj, "dataType");//制热
									if(!TextUtils.isEmpty(tempType)){
										detailBean.tempSet = SystemBiz.gson.fromJson(tempType, TempSetBean.class) ;
									}
									detailBean.tempSet.value = JsonUtils.validStringIsNull(heTempSetObj, "value");
								}
							}
						}
						
						JSONObject windSpeedSetItem = proItem.optJSONObject("windSpeedSet");
						if(windSpeedSetItem != null){
							// Wind speed parsing is left to WindSpeedSetBean.of, which receives
							// the whole windSpeedSet object.
							detailBean.windSpeedSet =  WindSpeedSetBean.of(windSpeedSetItem);
						}
					}
					
					listener.onResult(0, null, detailBean);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * 温度调节
	 */
	public static void setTemp(final Context context, String deviceId, String boxNo, String valueStr, final OnHttpRequestListener<String> listener) {
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("deviceNo", deviceId);
			reqMap.put("edgeNo", boxNo);
			reqMap.put("temperature", valueStr);
			String url = "https://app.vendor.example/system/writeProperties/tempSet";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {
				
				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						JSONObject obj = SystemBiz.getJSONObject(response);
						int code = JsonUtils.validIntIsNull(obj, "code");
						String msg = JsonUtils.validStringIsNull(obj, "msg");
						// The toast is shown before data is read, so a failing reply that has no
						// data shows the server message and then reaches the listener as -1
						// through the catch.
						showRequestErr(context, code,  msg);

						JSONObject dataObj = obj.getJSONObject("data");
						JSONObject propertiesObj = dataObj.getJSONObject("properties");
						// The listener receives the tempSet value the server echoes back in
						// data.properties, along with the server's code and msg.
						String result = JsonUtils.validStringIsNull(propertiesObj, "tempSet");
						listener.onResult(code, msg,result);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 风速调节
	 */
	public static void setWindSpeed(final Context context, String deviceId, String boxNo, String valueStr, final OnHttpRequestListener listener) {
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("deviceNo", deviceId);
			reqMap.put("edgeNo", boxNo);
			reqMap.put("windSpeed", valueStr);
			String url = "https://app.vendor.example/system/writeProperties/windSpeedSet";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						// Unlike setTemp, this passes on the whole HttpResultBean rather than one
						// echoed property.
						HttpResultBean obj = SystemBiz.getHttpResult(response);
						showRequestErr(context, obj.code,  obj.msg);
						listener.onResult(obj.code, obj.msg, obj);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 模式调节
	 */
	public static void setMode(final Context context, String deviceId, String boxNo, String valueStr, final OnHttpRequestListener listener) {
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("deviceNo", deviceId);
			reqMap.put("edgeNo", boxNo);
			reqMap.put("mode", valueStr);
			String url = "https://app.vendor.example/system/writeProperties/modeSet";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						JSONObject obj = SystemBiz.getJSONObject(response);
						int code = JsonUtils.validIntIsNull(obj, "code");
						String msg = JsonUtils.validStringIsNull(obj, "msg");
						showRequestErr(context, code,  msg);

						JSONObject dataObj = obj.getJSONObject("data");
						JSONObject propertiesObj = dataObj.getJSONObject("properties");
						// The echoed mode string from data.properties is what the listener
						// receives.
						String result = JsonUtils.validStringIsNull(propertiesObj, "mode");
						listener.onResult(code, msg,result);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开关调节
	 */
	public static void setPower(final Context context, String deviceId, String boxNo, String valueStr, final OnHttpRequestListener<Boolean> listener) {
		JSONObject reqMap = new JSONObject();
		try {
			reqMap.put("deviceNo", deviceId);
			reqMap.put("edgeNo", boxNo);
			// The power value is sent as the given string; the reply's switch property is read
			// back as a boolean.
			reqMap.put("power", valueStr);
			String url = "https://app.vendor.example/system/writeProperties/powerSet";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						JSONObject obj = SystemBiz.getJSONObject(response);
						int code = JsonUtils.validIntIsNull(obj, "code");
						String msg = JsonUtils.validStringIsNull(obj, "msg");
						showRequestErr(context, code,  msg);

						JSONObject dataObj = obj.getJSONObject("data");
						JSONObject propertiesObj = dataObj.getJSONObject("properties");
						boolean result = JsonUtils.validBooleanIsNull(propertiesObj, "switch");
						listener.onResult(code, msg,result);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 房间温度趋势
	 */
	public static void getTempTrend(Context context, int deviceId, int type, OnHttpRequestListListener<TempTendBean> listener){
		// Same parsing as getTodayElecLogs, but keyed by deviceId for a single room.
		String url = "https://app.vendor.example/system/smartHome/tempTrend?deviceId=" + deviceId + "&type=" + type;
		ApiRequest.getInstace().getCall(context, url, new ApiRequest.OnResponeListener() {
			
			@Override
			public void onSuccess(int statusCode, String response) {
				try {
					JSONArray arr = SystemBiz.getJSONObject(response).getJSONArray("data");
					List<TempTendBean> tempTendBeans = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						TempTendBean item = SystemBiz.gson.fromJson(arr.getString(i), TempTendBean.class);
						tempTendBeans.add(item);
					}
					listener.onResult(0, null, tempTendBeans);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(-1, null);
				}
			}
			@Override
			public void onFailure(int statusCode, String response) {
				listener.onResult(-1, null, null);
			}
		});
	}

	/**
	 * Shows a short centered toast only when the code is non-zero and the message is non-empty, so
	 * successful replies and silent failures stay quiet.
	 */
	private static void showRequestErr(Context context, int code, String msg) {
		if(code != 0 && !TextUtils.isEmpty(msg)){
			ToastUtils.showShort(context, msg, Gravity.CENTER);
		}
	}

	/**
	 * 参数配置
	 */
	public static void setRuntime(final Context context, String entityNo, Boolean enable, String startTime, String endTime, final OnHttpRequestListener<Boolean> listener) {
		try {
			// The body is assembled as a Map and turned into a JSONObject: entityNo, enable, and a
			// runtime array holding exactly one startTime/endTime window.
			Map<String, Object> parmaMap = new HashMap<String, Object>();
			parmaMap.put("entityNo", entityNo);
			parmaMap.put("enable", enable);

			List<Map<String, String>> list = new ArrayList<Map<String,String>>();
			Map<String, String> runtimeMap = new HashMap<String, String>();
			runtimeMap.put("startTime", startTime);
			runtimeMap.put("endTime", endTime);
			list.add(runtimeMap);
			parmaMap.put("runtime", list);

			JSONObject reqMap = new JSONObject(parmaMap);
			String url = "https://app.vendor.example/system/config/runtime";
			ApiRequest.getInstace().postJsonCall(context, url, reqMap, new ApiRequest.OnResponeListener() {

				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						JSONObject obj = SystemBiz.getJSONObject(response);
						int code = JsonUtils.validIntIsNull(obj, "code");
						String msg = JsonUtils.validStringIsNull(obj, "msg");
						showRequestErr(context, code,  msg);
						// Only the code and msg are passed on; the payload is always null.
						listener.onResult(code, msg,null);
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(-1, null);
					}
				}
				@Override
				public void onFailure(int statusCode, String response) {
					listener.onResult(-1, null, null);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
