/*
 * Edge host record; edgeNo is what calls such as CarBiz.getDeviceGroup take.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class BoxBean extends BaseBean {
  public String edgeNo, master, name;
  /** 1 在线, 2 离线 */
  public int status;
}
