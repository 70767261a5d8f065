/*
 * Temperature range, step and current value as text; step feeds AreaDetailBean.getTempByUnit.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class TempSetBean extends BaseBean {
  public String min, max, step, value;
}
