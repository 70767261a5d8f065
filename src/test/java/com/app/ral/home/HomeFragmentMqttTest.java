/*
 * Home-screen tests driven by MQTT messages. Each test gets MainActivity from main(), publishes
 * JSON to topics under E1001/ with pub and waits until the views change. mode() reads the selected
 * index from the mode list's ModeAdapter, where -1 means none; on() compares a scene TextView's
 * right-hand drawable with the on icon. The tests cover state sync, air quality taken from one
 * sensor, the runtime reply and repeated disconnects.
 */
package com.app.ral.home;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.app.devlib.util.mqtt.MqttCase;
import com.app.ral.*;
import com.app.ral.home.adapter.ModeAdapter;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeFragmentMqttTest extends MqttCase {
    static final String T = "E1001/";

    static int mode(MainActivity m) {
        return ((ModeAdapter) ((RecyclerView) m.findViewById(R.id.mode_listview)).getAdapter()).getSelectModeIndex();
    }

    static boolean on(MainActivity m, int id) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, where a scene shows its
        // switch.
        return res(((TextView) m.findViewById(id)).getCompoundDrawables()[2]) == R.mipmap.icon_mode_switch_on;
    }

    @Test
    public void syncSetsModeFanAndSceneAndOffClearsTheMode() {
        MainActivity m = main();
        pub(T + "systemstate/sync", "{'content':{'systemSwitch':true,'mode':'heating','scene':'leaveHome','fanSpeed':'highWind'}}");
        waitUntil(() -> texts(m).contains("高速"));
        assertEquals(1, mode(m));
        assertTrue(on(m, R.id.leave_home_mode_tv) && !on(m, R.id.intelligent_mode_tv));
        // This sync omits systemSwitch and blanks scene and fanSpeed; the mode must clear while
        // the fan text and scene switch keep their earlier values.
        pub(T + "systemstate/sync", "{'content':{'mode':'heating','scene':'','fanSpeed':''}}");
        waitUntil(() -> mode(m) == -1);
        assertTrue(texts(m).contains("高速") && on(m, R.id.leave_home_mode_tv));
    }

    @Test
    public void airQualityFromTheBoxSensorOnly() {
        MainActivity m = main();
        // AQ9's PM25 report is sent first; once AQ1's co2 shows as 700ppm, the test checks that
        // 900 never appeared.
        pub(T + "properties/report", "{'deviceId':'AQ9','properties':{'PM25':'900'}}");
        pub(T + "properties/report", "{'deviceId':'AQ1','properties':{'co2':'700'}}");
        waitUntil(() -> texts(m).contains("700ppm"));
        assertFalse(texts(m).contains("900"));
    }

    @Test
    public void runtimeReplySetsSwitchAndDialog() {
        MainActivity m = main();
        click(m.findViewById(R.id.runtime_tv));
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // enable false must turn the runtime switch background off, and each period's start and
        // end appear in the open dialog followed by "|".
        pub(T + "others/reply", "{'type':'sysRuntimeSet','content':{'enable':false,'list':[{'start':'09:00','end':'18:00'}]}}");
        waitUntil(() -> texts(d).contains("09:00|") && texts(d).contains("18:00|"));
        assertEquals(R.mipmap.icon_mode_switch_off, res(m.findViewById(R.id.runtime_switch_tv).getBackground()));
    }

    @Test
    public void disconnectedOpensOneOfflineDialog() {
        main();
        pub(T + "disconnected", "{}");
        pub(T + "disconnected", "{}");
        // Two disconnect messages give two shown dialogs, but only one of them may still be
        // showing.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
}
