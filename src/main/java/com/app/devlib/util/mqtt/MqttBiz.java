/*
 * Keeps one MQTT connection for the app and turns incoming payloads into events. Callers set
 * credentials with updateMqttParams, the box list with setBoxs and the topic patterns, then call
 * open, which connects synchronously and starts a 10-second watchdog. When the app is online, in
 * the foreground and disconnected, the watchdog asks the handler to discard and rebuild the
 * client. Each completed connection redoes the subscriptions, and each arriving payload is parsed
 * into an MQTTMsgBean and posted on EventBus. open, init, close and the handler's rebuild all lock
 * the singleton.
 */
package com.app.devlib.util.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.MqttMsgEvent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.BoxBean;
import com.app.devlib.models.MQTTMsgBean;
import com.app.devlib.util.Utils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MqttBiz {

  /**
   * "+" is swapped by plain String.replace, not used as an MQTT wildcard, so "x/+/online" with
   * device A1 becomes "x/A1/online".
   */
  public  static List<String> subscriptions;  //订阅主题, "+" 替换为具体设备编号
  public static String username;
  public static String password;
  /**
   * Broker address, overridable through the ral.mqtt system property and read once at class load.
   */
  public static final String mqtt_server = System.getProperty("ral.mqtt", "tcp://203.0.113.10:1883");

  /**
   * Shared by the watchdog, handler and callbacks; null means no connection is open, which open
   * requires before it will connect.
   */
  static MqttClient client;
  private List<BoxBean> boxs;
  private Context context=null;
  private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
  private ScheduledFuture<?> task;
  /**
   * Rebuilds under the singleton lock: it disconnects and closes any old client and clears it,
   * then calls init, so a failed close still leads to a fresh connect.
   */
  private final Handler handler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      synchronized (MqttBiz.this) {
        try {
          if(client!=null) {
            if (client.isConnected()) client.disconnect();
            client.close();
            client = null;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        init();
      }
    }
  };

  /**
   * volatile so the double-checked lock in getInstance never hands out a partly built instance.
   */
  private volatile static MqttBiz instance;

  public MqttBiz setBoxs(List<BoxBean> boxs){
    this.boxs=boxs;
    return this;
  }

  private MqttBiz() {
    // Registers for the foreground and background StringEvents handled in onMessageEvent; destroy
    // is the matching unregister.
    EventBus.getDefault().register(this);
  }

  public static MqttBiz getInstance() {
    if (instance == null) {
      synchronized (MqttBiz.class) {
        if (instance == null) {
          instance = new MqttBiz();
        }
      }
    }
    return instance;
  }

  public synchronized void open(Context context) {
    // Declines without both credentials and a context, or while a client already exists, so a
    // second open on an existing client does nothing.
    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || client !=null || context==null) {
      System.out.println("init failured, username->" + username + " password->" + (TextUtils.isEmpty(password) ? password : "******") + " client->" + client + " context->"+context);
      return;
    }
    System.out.println("mqttbiz open start");
    this.context=context;
    init();
    startTask();
  }

  private void startTask() {
    // 有网络、前台且已断开时重新连接
    Runnable runnable = () -> {
      MqttClient current = client;
      // client is copied to a local so the null and isConnected checks see the same object even if
      // close clears the field meanwhile.
      if (isNetworkAvailable() && Utils.isAppForeground(context) && current != null && !current.isConnected()) {
        Message message = new Message();
        handler.sendMessage(message);
      }
    };
    // Scheduled only once, so later open calls reuse the same watchdog; its first run comes 10
    // seconds after scheduling.
    if (task == null) task = pool.scheduleAtFixedRate(runnable, 10, 10, TimeUnit.SECONDS); //10秒轮询一次, 只排一次
  }

  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (info != null && info.isAvailable()) {
      return true;
    }
    return false;
  }

  private synchronized void init() {
    try {
      MemoryPersistence persistence = new MemoryPersistence();//持久化
      String clientId = "mqttandroid_"+ App.androidId;
      // The client id is fixed per device, so under MQTT a second connection with the same id
      // displaces the first at the broker.
      client=new MqttClient(mqtt_server, clientId, persistence);
      MqttConnectOptions connOpts = new MqttConnectOptions();
      connOpts.setCleanSession(true);
      // With automatic reconnect off and a clean session, nothing survives a drop; reconnection is
      // left to the watchdog and subscriptions are redone in connectComplete.
      connOpts.setAutomaticReconnect(false);
      connOpts.setKeepAliveInterval(30);
      connOpts.setConnectionTimeout(10);
      connOpts.setUserName(username);
      connOpts.setPassword(password.toCharArray());
      client.setCallback(new MyMqttCallback(this.context, this));
      // Blocks until connected or the 10-second timeout; a failure is only logged and leaves
      // client set but unconnected, which the watchdog later picks up.
      client.connectWithResult(connOpts);
      System.out.println("mqttbiz open end");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  public void destroy(){
    EventBus.getDefault().unregister(this);
    this.context=null;
  }

  /**
   * Nulls the client after closing so a later open can connect again; the watchdog keeps running
   * but skips a null client.
   */
  public synchronized void close() {
    System.out.println("mqttbiz close");
    if (client != null) {
      try {
        if (client.isConnected()) client.disconnect();
        client.close();
        client = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void updateMqttParams(String username, String password) {
    MqttBiz.username = username;
    MqttBiz.password = password;
  }

  /**
   * First subscribes each pattern for the selected device, then, for each box whose master is that
   * device, each pattern for the box's edgeNo except the systemstate/sync ones; if boxs is unset,
   * the first pass has still run and the exception is logged.
   */
  public void subscribeTopics() {
    if (subscriptions == null||subscriptions.isEmpty()) return;
    try {
      for (String sub: subscriptions) {
        subscribeTopic(sub.replace("+", App.selectBoxDeviceNo));
      }

      for(BoxBean box:boxs){
        if(!Objects.equals(App.selectBoxDeviceNo, box.master)){
          continue;
        }
        for (String sub: subscriptions) {
          if(!sub.endsWith("systemstate/sync")) {
            subscribeTopic(sub.replace("+", box.edgeNo));
          }
        }
      }

    }catch (Exception e){
      e.printStackTrace();
    }
  }

  private void subscribeTopic(String topic) {
    try {
      client.subscribe(topic);
      System.out.println(" subscribeTopic topic->" + topic);
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }

  /**
   * Mirrors subscribeTopics, but skips the selected-device pass when the device number or pattern
   * is empty.
   */
  public void unSubscribeTopics() {
    if (subscriptions == null||subscriptions.isEmpty()) return;
    for (String sub: subscriptions) {
      if (TextUtils.isEmpty(sub) || TextUtils.isEmpty(App.selectBoxDeviceNo)) continue;
      unSubscribeTopic(sub.replace("+", App.selectBoxDeviceNo));
    }

    for(BoxBean box:boxs){
      if(!Objects.equals(App.selectBoxDeviceNo, box.master)){
        continue;
      }
      for (String sub: subscriptions) {
        if(!sub.endsWith("systemstate/sync")) {
          unSubscribeTopic(sub.replace("+", box.edgeNo));
        }
      }
    }

  }

  private void unSubscribeTopic(String topic) {
    try {
      client.unsubscribe(topic);
      System.out.println(" unSubscribeTopic topic->" + topic);
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }

  public void publishMessage(String topic, String message) {
    try {
      MqttMessage mqttMessage = new MqttMessage();
      // QoS 0 means at most once delivery with no retry; the payload uses the platform default
      // charset.
      mqttMessage.setQos(0);
      mqttMessage.setPayload(message.getBytes());
      client.publish(topic, mqttMessage);
    } catch (MqttException me) {
      System.err.println("Error Publishing: " + me.getMessage());
      me.printStackTrace();
    }
  }



  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onMessageEvent(StringEvent event) {
    // FOREGROUND calls open, which does nothing if a client exists, then posts RECONNECT either
    // way; BACKGROUND closes the connection.
    if (event.getTitle().equals(StringEvent.FOREGROUND)) {
      open(context);
      EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
    }
    if (event.getTitle().equals(StringEvent.BACKGROUND)) {
      close();
    }
  }

  static class MyMqttCallback implements MqttCallback, MqttCallbackExtended {
    Context context;
    MqttBiz biz;

    public MyMqttCallback(Context context, MqttBiz biz) {
      this.context = context;
      this.biz = biz;
    }

    @Override public void connectionLost(Throwable cause) {
      System.out.println("*********mqtt_connectionLost");
      try {
        // 通知 event title=disconnect
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.DISCONNECT));
        // Posted both as a titled StringEvent and as a bare String, so subscribers of either event
        // type hear of the loss.
        EventBus.getDefault().post(StringEvent.DISCONNECT);
      }catch (Exception e){
        e.printStackTrace();
      }
    }

    @Override
    public  void messageArrived(String topic, MqttMessage message) {
      try {
        String msg = message.toString();
        System.out.println("messageArrived*****"+topic+":"+msg);
        /** convert to bean **/
        MQTTMsgBean bean=SystemBiz.gson.fromJson(msg, MQTTMsgBean.class);
        // A parse failure throws here, is logged, and no event is posted.
        bean.topic=topic;
        /** convert JSONObject **/
        SystemBiz.getJSONObject(msg).optJSONObject("properties");

        EventBus.getDefault().post(new MqttMsgEvent().setData(bean));
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    @Override
    public  void deliveryComplete(IMqttDeliveryToken token) {
      System.out.println("*********mqtt_deliveryComplete");
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
      try {
        // 连接成功后重新订阅主题
        System.out.println("connect complete, reconnect->"+reconnect+" serverURI->"+serverURI);
        // Runs after every completed connect, including the first one from init, so each new
        // client gets its topics; the unsubscribe pass uses the current device and boxes as well.
        biz.unSubscribeTopics();
        biz.subscribeTopics();
        if(reconnect) {
          // 通知 event title=reconnect
          EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
          EventBus.getDefault().post(StringEvent.RECONNECT);
        }
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
}
