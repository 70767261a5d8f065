/*
 * Device property; its Object value takes Gson's default types, with numbers as Double.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class PropertyBean extends BaseBean {
  public String id, name, unit;
  public Object value;
}
