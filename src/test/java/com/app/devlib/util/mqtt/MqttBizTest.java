/*
 * Drives the real MqttBiz through MainActivity against the test broker: which topics a login
 * subscribes, how leaving and returning to the foreground closes and reopens the connection, how a
 * lost client is replaced, and how switching boxes moves subscriptions and reloads the screen.
 */
package com.app.devlib.util.mqtt;

import static org.junit.Assert.*;

import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import com.app.devlib.app.App;
import com.app.ral.*;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import org.eclipse.paho.client.mqttv3.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MqttBizTest extends MqttCase {
    @Test
    public void loginConnectsAndSubscribesTheBoxAndItsSlaves() {
        main();
        assertEquals("u1:p1", user);
        // E1003 names E1001 as master, so its reply topic is subscribed along with E1001's sync
        // topic, but not its own sync topic; the unrelated E1002 gets no reply topic.
        assertTrue(subs.contains("E1001/systemstate/sync") && subs.contains("E1003/others/reply"));
        assertFalse(subs.contains("E1003/systemstate/sync") || subs.contains("E1002/others/reply"));
    }

    @Test
    public void backgroundClosesAndForegroundReopensAndReloads() {
        main();
        App.started = 1;
        open.get(0).pause().stop();
        // The broker's disconnect hook empties subs, so both checks show the client is gone.
        waitUntil(() -> MqttBiz.client == null && subs.isEmpty());
        // A new fan speed makes the reload on return visible as "高速".
        replies.put("/system/home/systemState", ok(state("highWind")));
        open.get(0).restart().resume();
        waitUntil(() -> subs.contains("E1001/disconnected") && texts(open.get(0).get()).contains("高速"));
        // The pool's queue holds a single task, so coming back did not add a second poll.
        assertEquals(1, ((ScheduledThreadPoolExecutor) ReflectionHelpers.getField(MqttBiz.getInstance(), "pool")).getQueue().size()); // one poll
    }

    @Test
    public void aLostConnectionIsClosedWhenReplaced() throws Exception {
        main();
        MqttClient lost = MqttBiz.client;
        lost.disconnect();
        ((Handler) ReflectionHelpers.getField(MqttBiz.getInstance(), "handler")).sendEmptyMessage(0); // the poll's reconnect
        waitUntil(() -> MqttBiz.client != lost && MqttBiz.client.isConnected());
        // The replaced client was closed, so reusing it fails with CLIENT_CLOSED.
        assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, assertThrows(MqttException.class, lost::connect).getReasonCode());
    }

    @Test
    public void boxChangeMovesTopicsAndReloads() {
        MainActivity m = main();
        replies.put("/system/smartHome/deviceGroups", ok("[{'name':'G1','list':[]}]"));
        click(m.findViewById(R.id.room_tv));
        waitUntil(() -> texts(m).contains("G1"));
        replies.put("/system/home/systemState", ok(state("highWind")));
        // Both replies change before the switch, so seeing "高速" and "G3" shows the home state and
        // the groups were loaded again.
        replies.put("/system/smartHome/deviceGroups", ok("[{'name':'G3','list':[]}]"));
        click(m.findViewById(R.id.home_tv));
        click(m.findViewById(R.id.morebox_img));
        RecyclerView boxes = ShadowDialog.getLatestDialog().findViewById(R.id.box_listview);
        waitUntil(() -> boxes.getChildCount() == 3);
        click(boxes.getChildAt(2).findViewById(R.id.changebox_img)); // MoreBoxAdapter: to E1002
        waitUntil(() -> subs.contains("E1002/others/reply") && !subs.contains("E1001/systemstate/sync") && !subs.contains("E1003/others/reply"));
        waitUntil(() -> texts(m).contains("高速") && texts(m).contains("G3"));
    }
}
