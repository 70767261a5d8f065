/*
 * Live property values keyed by id, from SmartHomeBiz.getDeviceStatus.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

import java.util.Map;

public class StatusBean extends BaseBean {
  public Map<String, Object> properties;
}
