/*
 * One selectable mode option: key, value and display text.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class ModeEleBean extends BaseBean {
  public String key, value, text;
}
