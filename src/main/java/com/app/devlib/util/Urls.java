/*
 * Holds the HTTP endpoint addresses the app calls, each built by appending a path to one of two
 * bases. Most endpoints use the main server base, while vehicle control goes through the MQTT
 * transport service base. Every field is a static final String built only from constants, so each
 * value is a compile-time constant inlined into calling classes, and changing a base means
 * recompiling those callers.
 */
package com.app.devlib.util;

public class Urls {
  /**
   * Base for the HTTP side of the MQTT transport service; it already ends in a slash, so a path
   * appended to it must not start with one.
   */
  public static final String url_mqtt_server = "http://mqtt-transport.example/api/";

  /**
   * Base for all other endpoints; its trailing slash separates it from each appended path, e.g.
   * url_server plus "home/getInfo" gives the base followed by home/getInfo.
   */
  public static final String url_server = "https://app.example/";

  //----------------------------------- 系统管理、公共接口 -----------------------------------/
  public static final String account_login = url_server + "system/passport/login";
  /**
   * This and the next passport paths sit at the base root, unlike the login and logout paths under
   * system/passport.
   */
  public static final String refresh_token = url_server +"passport/refreshToken";
  public static final String forget_password = url_server +"passport/getbackPwd";
  public static final String runtime = url_server + "system/config/runtime";
  public static final String app_launch = url_server + "system/launch/appConfig";
  public static final String app_version = url_server + "system/launch/appVersion";
  public static final String exit_login = url_server + "system/passport/loginOut";

  public static final String sms = url_server + "sms/getSms";
  public static final String upload_file = url_server + "upload/image";
  public static final String upload_image = url_server + "system/app/upImg";
  public static final String upload_startup_history = url_server + "app/postLog";


  /**
   * Resolves to the same address as forget_password.
   */
  public static final String find_password = url_server +"passport/getbackPwd";
  public static final String home_info = url_server +"home/getInfo";

  //用户接口
  public static final String user_info = url_server +"system/user/profile";
  public static final String update_userinfo = url_server +"system/user/edit";
  public static final String update_password = url_server +"system/user/updatePwd";
  public static final String update_user_avatar = url_server +"system/user/avatar";
  public static final String commit_feedback = url_server +"system/app/feedback";

  //----------------------------------- 设备接口 -----------------------------------/
  public static final String change_control = url_mqtt_server + "publish/control"; //车辆相关控制(模式、风速、场景)

  /**
   * The set_* endpoints write single device properties under system/writeProperties, a separate
   * path family from the change_* business endpoints below.
   */
  public static final String set_power= url_server +"system/writeProperties/powerSet";
  public static final String set_mode= url_server +"system/writeProperties/modeSet";
  public static final String set_windspeed= url_server +"system/writeProperties/windSpeedSet";
  public static final String set_temp= url_server +"system/writeProperties/tempSet";
  public static final String tesla_protocol= url_server +"system/writeProperties/teslaProtocol";

  //----------------------------------- 首页设备/场景接口 -----------------------------------/
  public static final String page_banner = url_server +"home/getBanners";
  public static final String box_list = url_server +"system/home/listEdge";
  public static final String system_state = url_server + "system/home/systemState";
  public static final String system_info = url_server + "system/home/systemInfo";
  public static final String device_status = url_server +"system/smartHome/getStatus"; // 查询设备状态
  public static final String device_commands = url_server +"system/smartHome/commands";
  public static final String smartHome_deviceGroups = url_server +"system/smartHome/deviceGroups";
  public static final String change_mode = url_server +"system/business/changeMode";
  public static final String change_scene = url_server +"system/business/changeScene";
  public static final String change_system_switch = url_server +"system/business/changeSwitch";
  public static final String change_wind_speed = url_server +"system/business/changeWindSpeed";
  /**
   * Same path as smartHome_deviceGroups above.
   */
  public static final String area_group_list = url_server +"system/smartHome/deviceGroups"; //分区设备列表
  public static final String device_iot_info = url_server + "system/smartHome/getSkeleton"; //单独车辆iot点位信息

  public static final String elec_history = url_server + "system/home/todayElecLogs"; //用电历史
  public static final String energy_monitor = url_server + "system/home/getElecRecord"; //能耗监测
  public static final String area_temp_logs = url_server + "system/smartHome/tempTrend"; //各区域空调温度趋势图
  public static final String tesla_Scene = url_server + "system/smartCar/teslaScene";//特斯拉场景


  public static final String app_theme = url_server + "system/home/getLastTheme"; //主题
  public static final String app_questions = url_server + "content/question"; //常见问题

  public static final String home_weather = url_server + "system/home/cityWeather"; //城市天气
  public static final String room_info = url_server +"system/smartHome/getInfo";
  public static final String notice_list = url_server +"system/home/listNotice";

}
