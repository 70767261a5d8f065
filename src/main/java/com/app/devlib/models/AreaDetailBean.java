/*
 * Bean for a climate device, with readings and settings kept mostly as text. getTempByUnit snaps a
 * temperature to the configured step for display.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AreaDetailBean extends BaseBean {
  public int deviceId;
  public String deviceNo, coEquipType, heEquipType, name, humidity, temperature;
  public ModeEleBean mode;
  public List<ModeEleBean> modeEleList;
  /**
   * Starts as an empty map, unlike the list fields, which stay null until filled.
   */
  public Map<String, ModeEleBean> modeEleMap = new HashMap<>();
  public String switchValue, switchTrueValue, switchFalseValue;
  public TempSetBean tempSet;
  public WindSpeedSetBean windSpeedSet;
  public Runtime runtime;

  public static class Runtime {
    public Boolean enable;
    public List<Map<String, String>> list;
  }

  /** 按 tempSet.step 取整后的温度文本, 如 24.3 步长 1 为 "24.0" */
  public String getTempByUnit(float temp) {
    // An empty or missing step falls back to 1. A step that is not numeric throws
    // NumberFormatException.
    float step = tempSet == null || TextUtils.isEmpty(tempSet.step) ? 1 : Float.parseFloat(tempSet.step);
    // For example, 24.3 with step 0.5 gives round(48.6)=49, times 0.5 = 24.5, printed as "24.5".
    // Locale.US keeps the decimal separator a dot.
    return String.format(Locale.US, "%.1f", Math.round(temp / step) * step);
  }
}
