/*
 * Wind-speed setting: the current value plus the allowed elements. of() maps a JSONObject by
 * passing its text through Gson, so missing fields stay null.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.app.devlib.biz.SystemBiz;

import java.util.List;

import org.json.JSONObject;

public class WindSpeedSetBean extends BaseBean {
  public String value;
  public Datatype dataType;

  public static class Datatype {
    public List<Element> elements;

    public static class Element {
      public String key, value, text;
    }
  }

  /** {value, dataType:{elements:[{key,value,text}]}} */
  public static WindSpeedSetBean of(JSONObject obj) {
    return SystemBiz.gson.fromJson(obj.toString(), WindSpeedSetBean.class);
  }
}
