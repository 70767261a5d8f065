/*
 * Base for MQTT tests: one in-process moquette broker, started by the first test and kept for the
 * rest, records the app's credentials and subscriptions through an interceptor, while each test
 * resets MqttBiz and the canned login, box and state replies. main() logs in and opens
 * MainActivity, keep() tracks screens that close() tears down, and pub, res and texts serve
 * assertions.
 */
package com.app.devlib.util.mqtt;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;
import com.app.devlib.app.App;
import com.app.ral.*;
import com.app.devlib.biz.AccountBiz;
import io.moquette.broker.*;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.*;
import io.moquette.interception.messages.*;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** The real MqttBiz, a moquette broker on ral.mqtt; subs: the app's subscriptions. */
public abstract class MqttCase extends AppTest {
    /**
     * Static so one broker on port 18830 serves every test in the JVM; it is not stopped here.
     */
    static Server broker;
    /**
     * Written from the broker's interceptor thread and read by the test thread.
     */
    public static final Set<String> subs = Collections.synchronizedSet(new HashSet<>());
    public static volatile String user;
    public final List<ActivityController<?>> open = new ArrayList<>();

    @Before
    public void broker() throws Exception {
        if (broker == null) {
            Properties p = new Properties();
            for (String kv : "port=18830 websocket_port=disabled persistence_enabled=false telemetry_enabled=false intercept.thread_pool.size=1".split(" "))
                p.setProperty(kv.split("=")[0], kv.split("=")[1]);
            broker = new Server();
            broker.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
                public String getID() { return "t"; }
                public void onSessionLoopError(Throwable e) {}
                // Records "username:password" from the latest connect.
                public void onConnect(InterceptConnectMessage m) { user = m.getUsername() + ":" + new String(m.getPassword()); }
                public void onSubscribe(InterceptSubscribeMessage m) { subs.add(m.getTopicFilter()); }
                public void onUnsubscribe(InterceptUnsubscribeMessage m) { subs.remove(m.getTopicFilter()); }
                // Any client's disconnect clears every topic.
                public void onDisconnect(InterceptDisconnectMessage m) { subs.clear(); }
            }));
        }
        subs.clear();
        MqttBiz.client = null;
        MqttBiz.username = null;
        App.started = 1; // no FOREGROUND at start
        // The login reply carries the MQTT credentials and the wildcard topics to subscribe.
        replies.put("/system/passport/login", ok("{'token':'t','mqtt':{'username':'u1','password':'p1','subscriptions':['+/systemstate/sync','+/properties/report','+/properties/write/reply','+/others/reply','+/disconnected']}}"));
        replies.put("/system/home/listEdge", ok("[{'edgeNo':'E1001'},{'edgeNo':'E1003','master':'E1001'},{'edgeNo':'E1002'}]"));
        // mediWind is what main() waits to see as "中速".
        replies.put("/system/home/systemState", ok(state("mediWind")));
    }

    @After
    public void close() {
        // Screens go down before MqttBiz closes, and username is cleared so the next main() waits
        // for a fresh login.
        for (ActivityController<?> c : open) c.pause().stop().destroy();
        MqttBiz.getInstance().close();
        MqttBiz.username = null;
    }

    public static String state(String fan) {
        return "{'airQuality':{'deviceNo':'AQ1','data':[{'key':'co2','value':'600','unit':'ppm'},{'key':'PM25'}]},'runtime':{'enable':true,'list':[]},"
                + "'system':{'systemSwitch':true,'mode':'refrigeration','scene':'default','fanSpeed':'" + fan + "'}}";
    }

    public MainActivity main() {
        AccountBiz.login(RuntimeEnvironment.getApplication(), "a", "b", (c, m, t) -> {});
        waitUntil(() -> MqttBiz.username != null);
        MainActivity m = keep(MainActivity.class, null);
        // Waits for the slave's disconnected topic and the state's fan text, so both the MQTT and
        // the HTTP side have finished.
        waitUntil(() -> subs.contains("E1003/disconnected") && texts(m).contains("中速"));
        return m;
    }

    public <T extends Activity> T keep(Class<T> cls, Intent i) {
        // setup() runs create, start and resume; the controller is kept for close().
        open.add(Robolectric.buildActivity(cls, i).setup());
        return cls.cast(open.get(open.size() - 1).get());
    }

    public static void pub(String topic, String json) {
        // Published by the broker itself under client id "t" at QoS 0.
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(json, StandardCharsets.UTF_8)).build(), "t");
    }

    public static int res(android.graphics.drawable.Drawable d) {
        // The resource id the drawable was created from.
        return Shadows.shadowOf(d).getCreatedFromResId();
    }

    /**
     * Depth-first join of every TextView's text, each followed by "|"; a TextView's own children
     * are not visited. E.g. two labels "A" and "B" give "A|B|".
     */
    public static String texts(Object o) {
        View v = o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : (View) o;
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
