/*
 * Node in an area tree. areaMap groups child nodes by key, and the leaf fields hold one device's
 * number, power state and readings.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.List;
import java.util.Map;

public class AreaGroupBean extends BaseBean {
  public int id;
  public String name;
  public Map<String, List<AreaGroupBean>> areaMap;
  public String deviceNo;
  public int deviceId;
  public String areaName;
  public boolean power;
  public String temperature, humidity;
  /** "room" 为空调房间, 其他为智能家居设备 */
  public String type;
  /**
   * transient keeps the UI callback out of Java serialisation and out of Gson mapping.
   */
  public transient OnItemRefreshListener itemRefreshListener;

  public interface OnItemRefreshListener {
    void onItemRefresh(AreaGroupBean bean);
  }

  public AreaGroupBean() {
  }

  public AreaGroupBean(int id, String name) {
    this.id = id;
    this.name = name;
  }
}
