/*
 * Tests that MQTT messages published under the box topic prefix update open screens: the room rows
 * on the main screen, the room detail and its runtime dialog, and the smart-home detail. Each test
 * sets up the main screen through MqttCase, stubs the HTTP load, waits for the first values, then
 * publishes with pub and polls the flattened text for the change.
 */
package com.app.ral.room;

import static org.junit.Assert.*;

import android.view.View;
import android.content.Intent;
import com.app.devlib.event.StringEvent;
import com.app.devlib.util.mqtt.MqttCase;
import com.app.ral.*;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RoomMqttTest extends MqttCase {
    /**
     * T is the topic prefix for box E1001, and the message kinds are appended to it.
     */
    static final String T = "E1001/", INFO = "/system/smartHome/getInfo";

    /**
     * The mode and wind elements have texts H and W3 only for heating and high speed, so a report
     * switching to them is visible as those texts.
     */
    static String info(String name) {
        return ok("{'deviceNo':'R1','name':'" + name + "','runtime':{'enable':false,'list':[]},'properties':{'switch':{'value':true,'dataType':{'falseValue':'0'}},"
                + "'mode':{'value':'1','dataType':{'elements':[{'key':'c','value':'1'},{'key':'heating','value':'2','text':'H'}]}},"
                + "'tempSet':{'value':'24.5','dataType':{'min':'16','max':'30','step':'0.5'}},'windSpeedSet':{'value':'1','dataType':{'elements':[{'key':'highWind','value':'3','text':'W3'}]}}}}");
    }

    /**
     * Opens the detail for deviceId -1 and waits for the 24.5 set point, so later changes are
     * known to come from messages.
     */
    RoomDetailActivity detail() {
        main();
        replies.put(INFO, info("n1"));
        RoomDetailActivity a = keep(RoomDetailActivity.class, new Intent().putExtra("deviceId", -1));
        waitUntil(() -> texts(a).contains("24.5"));
        return a;
    }

    @Test
    public void bothRowsOfARoomFollowReports() {
        MainActivity m = main();
        replies.put("/system/smartHome/deviceGroups", ok("[{'list':[{'deviceId':-1,'deviceNo':'R1','areaName':'A','name':'n1','temperature':'20'},{'deviceNo':'R2','areaName':'B','name':'n2'}]}]"));
        click(m.findViewById(R.id.room_tv));
        // R2 starts with no readings and is shown as 关闭.
        waitUntil(() -> texts(m).contains("n2|||关闭|"));
        // A report updates R1's readings, and a write reply turns R2 on; each message names its
        // device in deviceId.
        pub(T + "properties/report", "{'deviceId':'R1','properties':{'temperature':'27.5','humidity':'60'}}");
        pub(T + "properties/write/reply", "{'deviceId':'R2','properties':{'switch':true}}");
        waitUntil(() -> texts(m).contains("n1|27.5℃|60%") && texts(m).contains("n2|||开启|"));
        // The old 20℃ is replaced, not added to.
        assertFalse(texts(m).contains("20℃"));
    }

    @Test
    public void detailFollowsItsDeviceAndReloadsOnReconnect() {
        RoomDetailActivity a = detail();
        // A report for R2 must not reach R1's detail, so 99% never shows.
        pub(T + "properties/report", "{'deviceId':'R2','properties':{'humidity':'99'}}");
        pub(T + "properties/report", "{'deviceId':'R1','properties':{'switch':false,'mode':'2','tempSet':'26.5','tempConOffset':0.5,'windSpeedSet':'3','temperature':'28'}}");
        // (?s) lets . span newlines: mode 2 shows H, wind 3 shows W3, and the set point is 26.5℃.
        waitUntil(() -> texts(a).matches("(?s).*28℃.*26\\.5℃.*H.*W3.*"));
        assertFalse(texts(a).contains("99%"));
        // switch false in the report gives the off icon.
        assertEquals(R.mipmap.btn_room_off, res(a.findViewById(R.id.room_status_btn).getBackground()));
        replies.put(INFO, info("n9"));
        // The RECONNECT event makes the detail load again, shown by the new name n9.
        EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        waitUntil(() -> texts(a).contains("n9"));
    }

    @Test
    public void detailRuntimeReply() {
        RoomDetailActivity a = detail();
        click(a.findViewById(R.id.runtime_tv));
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The runtime reply fills the open dialog's start and end times and switches runtime on.
        pub(T + "others/reply", "{'type':'deviceRuntimeSet','content':{'deviceId':'R1','enable':true,'list':[{'start':'06:00','end':'07:30'}]}}");
        waitUntil(() -> texts(d).contains("06:00|") && texts(d).contains("07:30|"));
        assertEquals(R.mipmap.icon_mode_switch_on, res(a.findViewById(R.id.runtime_switch_tv).getBackground()));
    }

    @Test
    public void smartHomeRowsFollowReports() {
        main();
        // The power property has unit W, so status 35.5 shows as 35.5W and a report changes it to
        // 99.5W.
        replies.put("/system/smartHome/getSkeleton", ok("{'properties':[{'id':'power','unit':'W'}]}"));
        replies.put("/system/smartHome/getStatus", ok("{'properties':{'power':35.5}}"));
        SmartHomeDetailActivity a = keep(SmartHomeDetailActivity.class, new Intent().putExtra("deviceNo", "SH1"));
        waitUntil(() -> texts(a).contains("35.5W"));
        pub(T + "properties/report", "{'deviceId':'SH1','properties':{'power':99.5}}");
        waitUntil(() -> texts(a).contains("99.5W"));
    }
}
