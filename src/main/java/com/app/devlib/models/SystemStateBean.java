/*
 * State bean for a whole climate system: master switch, mode, scene, fan speed, status, air
 * readings and runtime entries.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemStateBean extends BaseBean {
  public String deviceNo;
  /**
   * Starts empty rather than null, so it can be iterated straight away.
   */
  public List<AirQualityBean> airQualitys = new ArrayList<>();
  public boolean systemSwitch;
  public String mode, scene, fanSpeed;
  public int status;
  public Runtime runtime;

  public static class Runtime {
    public Boolean enable;
    public List<Map<String, String>> list;
  }
}
