/*
 * One point of a temperature trend: a time label and a float value.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class TempTendBean extends BaseBean {
  public String time;
  public float value;
}
