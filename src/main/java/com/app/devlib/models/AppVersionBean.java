/*
 * Gson target of SystemBiz.appVersion: an integer number, a message and a download URL.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class AppVersionBean extends BaseBean {
  public int number;
  public String msg, downloadUrl;
}
