/*
 * Gson target for every JSON payload received over MQTT: MqttBiz parses each message into one bean
 * and fills in its topic. The suffix constants name the topic endings of each message kind, and
 * each kind fills only its own group of fields, leaving the rest at their defaults.
 */
package com.app.devlib.models;

import com.app.devlib.base.BaseBean;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class MQTTMsgBean extends BaseBean {
  /**
   * Not part of the JSON body; it is copied from the MQTT topic after parsing.
   */
  public String topic;
  public final static String TOPIC_SUFFIX_PROPERTIES_REPORT = "/properties/report";
  public final static String TOPIC_SUFFIX_PROPERTIES_WRITE_REPLY = "/properties/write/reply";
  public final static String TOPIC_SUFFIX_CARSCENE = "/smartcar/reply";
  public final static String TOPIC_SUFFIX_OTHERS = "/others/reply"; //其他指令返回
  public final static String TOPIC_SUFFIX_SYSTEMSTATE_SYNC = "/systemstate/sync"; //系统参数同步
  public final static String TOPIC_SUFFIX_ONLINE = "/online";
  public final static String TOPIC_SUFFIX_OFFLINE = "/offline";
  public final static String TOPIC_SUFFIX_DISCONNECTED = "/disconnected";

  //属性上报、属性写入应答
  public boolean systemSwitch; //系统开关
  public boolean enable; //风机启停
  public String fanSpeed; //风机风速
  public String mode;
  public String scene;
  public LinkedTreeMap<String, Object> properties;

  //车辆场景控制应答
  public String type;
  public String deviceId;
  public MQTTMsgBean content;

  //系统参数同步
  public ArrayList<LinkedTreeMap<String, Object>> list;
}
