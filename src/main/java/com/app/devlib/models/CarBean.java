/*
 * Car device from CarBiz.getDeviceGroup; protocol holds JSON that is not parsed here.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;

public class CarBean extends BaseBean {
  public String deviceNo, modelName;
  public int status;
  /** JSON 文本, 如 {"carId":"1","token":"t"} */
  public String protocol;
}
