/*
 * Device metadata from SmartHomeBiz.getDeviceProperties, with its list of properties.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.List;

public class DeviceBean extends BaseBean {
  public String name, icon;
  public List<PropertyBean> properties;
}
