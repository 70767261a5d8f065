/*
 * One air-quality reading: key, display name, value and unit, all as text.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AirQualityBean extends BaseBean {
  public String key, name, value, unit;
}
