/*
 * Common reply envelope; SystemBiz.reply treats code 0 as success.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class HttpResultBean extends BaseBean {
  public int code;
  public String msg;
}
