/*
 * Weather snapshot with every field kept as text.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class WeatherBean extends BaseBean {
  public String temp, condition, icon, province, city, humidity, pm25, aqiLevel;
}
