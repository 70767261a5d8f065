/*
 * Robolectric tests for the room detail screen of a fan-coil device, run against canned replies
 * for the info, trend, property-write and runtime endpoints. open() loads ROOM with the chosen
 * mode value and fixes App.width so the fan bar's bands are known, then waits for both the title
 * and the trend request. The tests then cover the readings shown, rows that do nothing before the
 * detail arrives, set-point revert and drag, the power toggle, the mode popup, fan bar snapping,
 * the runtime switch, and the trend tabs with the chart marker. Requests are read back in order
 * with sent(path, n).
 */
package com.app.ral.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.app.devlib.app.App;
import com.app.ral.AppTest;
import com.app.ral.R;
import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RoomDetailActivityTest extends AppTest {
    /**
     * SET is a path prefix: the property name (tempSet, powerSet, modeSet, windSpeedSet) is
     * appended.
     */
    static final String SET = "/system/writeProperties/", RT = "/system/config/runtime", TREND = "/system/smartHome/tempTrend";
    // a fan-coil room: set point 16..30 by 0.5, low and high speeds
    static final String ROOM = q("{'deviceNo':'R7','coEquipType':'fanCoil','name':'客厅','runtime':{'enable':false,'list':[]},'properties':{"
            + "'humidity':{'value':'55'},'temperature':{'value':'26.5'},'mode':{'value':'MODE','dataType':{'elements':[{'key':'refrigeration',"
            + "'value':'1','text':'制冷'},{'key':'heating','value':'2'}]}},'switch':{'value':false,'dataType':{'trueValue':'1','falseValue':'0'}},"
            + "'tempSet':{'value':'24.5','dataType':{'min':'16','max':'30','step':'0.5'}},'windSpeedSet':{'value':'1','dataType':{'elements':"
            + "[{'key':'lowWind','value':'1','text':'低速风'},{'key':'highWind','value':'3','text':'高速风'}]}}}}");

    /**
     * Lets JSON be written with single quotes; every single quote becomes a double quote, so
     * values cannot hold an apostrophe.
     */
    public static String q(String s) {
        return s.replace('\'', '"');
    }

    RoomDetailActivity open(String mode) {
        loggedIn();
        App.width = 325; // bands of 100 px, bar at most 300 px
        // MODE is replaced by the room's mode value: "1" is refrigeration (cooling) and "2" is
        // heating in the elements list.
        replies.put("/system/smartHome/getInfo", ok(ROOM.replace("MODE", mode)));
        replies.put(TREND, ok(q("[{'time':'1月','value':20.5},{'time':'3月','value':22}]")));
        RoomDetailActivity a = start(RoomDetailActivity.class, new Intent().putExtra("deviceId", 7));
        // The detail and the trend load separately, so the test waits for both before any test
        // acts.
        waitUntil(() -> text(a, R.id.title_tv).equals("客厅") && !calls(TREND).isEmpty());
        return a;
    }

    static String text(RoomDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * n is zero-based: the test waits until request n exists and returns its body.
     */
    String sent(String path, int n) {
        waitUntil(() -> calls(path).size() > n);
        return calls(path).get(n).getBody().readUtf8();
    }

    /**
     * Gives the drawable resource a background was inflated from, so icons can be compared with
     * mipmap ids.
     */
    static int icon(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static void touch(View v, float x) {
        for (int action = 0; action < 2; action++) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0)); // down, up
    }

    /**
     * The latest popup window shown in the app, or null if none has been shown in this test.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void showsTheRoomAndACoolingRoomOffersNoModes() {
        RoomDetailActivity a = open("1");
        // One assert over five fields: readings with their units, the set point, the mode text and
        // the fan speed text.
        assertEquals("26.5℃ 55% 24.5 制冷 低速风", text(a, R.id.indoor_temp_tv) + " " + text(a, R.id.indoor_humidity_tv) + " "
                + text(a, R.id.degress_tv) + " " + text(a, R.id.roomode_tv) + " " + text(a, R.id.windspeed_progress_tv));
        SeekBar bar = a.findViewById(R.id.degree_seekbar);
        // Max 14 is 30 − 16, and the progress counts whole degrees above 16: 24.5 gives 8, and 10
        // gives 26.0 in the drag test below.
        assertEquals("8/14", bar.getProgress() + "/" + bar.getMax());
        assertEquals(View.VISIBLE, a.findViewById(R.id.windspeed_layout).getVisibility());
        // A cooling room's mode row opens no popup.
        click(a.findViewById(R.id.roommode_layout));
        assertNull(popup());
    }

    @Test
    public void rowsWaitForTheDetail() {
        loggedIn();
        RoomDetailActivity a = start(RoomDetailActivity.class, new Intent().putExtra("deviceId", 7));
        // No getInfo reply is stubbed, so the screen never gets a detail.
        waitUntil(() -> !calls("/system/smartHome/getInfo").isEmpty() && !calls(TREND).isEmpty()); // no detail (404)
        // Lets late callbacks run before the clicks, which must neither open a popup nor send a
        // runtime request.
        settle(100);
        for (int id : new int[] {R.id.roommode_layout, R.id.runtime_switch_layout, R.id.runtime_tv}) click(a.findViewById(id));
        assertNull(popup());
        assertTrue(calls(RT).isEmpty());
    }

    @Test
    public void aRefusedSetPointComesBackAndADragSends() {
        RoomDetailActivity a = open("1");
        replies.put(SET + "tempSet", refused("主机离线"));
        // Add raises 24.5 by the 0.5 step to 25.0; the refused reply brings the display back to
        // 24.5.
        click(a.findViewById(R.id.btn_add));
        assertTrue(sent(SET + "tempSet", 0).contains(q("'temperature':'25.0'")));
        waitUntil(() -> text(a, R.id.degress_tv).equals("24.5"));
        SeekBar bar = a.findViewById(R.id.degree_seekbar);
        // The listener is driven by hand, in a real drag's start, change, stop order, with
        // fromUser true; progress 10 sends 16 + 10 = 26.0.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(10);
        l.onProgressChanged(bar, 10, true);
        l.onStopTrackingTouch(bar);
        // Request 1, because the refused add was request 0.
        assertTrue(sent(SET + "tempSet", 1).contains(q("'temperature':'26.0'")));
    }

    @Test
    public void powerSendsTheOppositeValueAndFollowsTheReply() {
        RoomDetailActivity a = open("1");
        // The switch is currently false, so its trueValue "1" is sent; the reply's switch true
        // sets the on icon.
        replies.put(SET + "powerSet", ok(q("{'properties':{'switch':true}}")));
        click(a.findViewById(R.id.room_status_btn));
        assertTrue(sent(SET + "powerSet", 0).contains(q("'power':'1'")));
        waitUntil(() -> icon(a.findViewById(R.id.room_status_btn)) == R.mipmap.btn_room_on);
    }

    @Test
    public void aHeatingRoomPicksItsModeFromThePopup() {
        RoomDetailActivity a = open("2");
        // A heating room offers the popup; its first item is refrigeration, value "1", and the
        // reply confirms it.
        replies.put(SET + "modeSet", ok(q("{'properties':{'mode':'1'}}")));
        click(a.findViewById(R.id.roommode_layout));
        click(((ViewGroup) popup().getContentView().findViewById(R.id.pop_list)).getChildAt(0));
        assertEquals("制冷", text(a, R.id.roomode_tv));
        assertTrue(sent(SET + "modeSet", 0).contains(q("'mode':'1'")));
    }

    @Test
    public void fanBarSnapsToBandsAndSendsANewSupportedSpeed() {
        RoomDetailActivity a = open("1");
        replies.put(SET + "windSpeedSet", ok("null"));
        View bar = a.findViewById(R.id.windspeed_progress);
        StringBuilder widths = new StringBuilder();
        // Traced from the asserts: x 50 and 150 on the bar give width 100 (low, the current speed,
        // so nothing is sent); 151 on the surrounding layout gives 200, a speed the device lacks,
        // so a toast is shown; 400 is capped at 300, high, and sends windSpeed 3.
        for (int x : new int[] {50, 150, 151, 400}) {
            touch(x == 151 ? a.findViewById(R.id.windspeed_progress_layout) : bar, x);
            widths.append(bar.getLayoutParams().width).append(' ');
        }
        assertEquals("设备不支持该风速设置", ShadowToast.getTextOfLatestToast()); // 151
        assertEquals("100 100 200 300 ", widths.toString());
        assertTrue(sent(SET + "windSpeedSet", 0).contains(q("'windSpeed':'3'")));
        assertEquals("高速风", text(a, R.id.windspeed_progress_tv));
        // Waits so that any late send would be counted; only the touch at 400 sent one.
        settle(200);
        assertEquals(1, calls(SET + "windSpeedSet").size()); // low is the current speed
    }

    @Test
    public void runtimeSwitchSendsTheToggleAndFlipsOnSuccess() throws Exception {
        RoomDetailActivity a = open("1");
        // Runtime starts disabled, so the toggle sends enable true with one 00:00–23:59 window,
        // and the icon flips only after the OK reply.
        replies.put(RT, ok("null"));
        click(a.findViewById(R.id.runtime_switch_layout));
        waitUntil(() -> icon(a.findViewById(R.id.runtime_switch_tv)) == R.mipmap.icon_mode_switch_on);
        JSONObject b = new JSONObject(sent(RT, 0)), t = b.getJSONArray("runtime").getJSONObject(0);
        assertEquals("R7 true 00:00-23:59", b.get("entityNo") + " " + b.get("enable") + " " + t.get("startTime") + "-" + t.get("endTime"));
    }

    @Test
    public void trendTabsReloadAndATouchShowsTheMarker() {
        RoomDetailActivity a = open("1");
        // The month tab requests the trend again with type=1.
        click(a.findViewById(R.id.temp_month));
        waitUntil(() -> calls(TREND).size() == 2);
        assertTrue(calls(TREND).get(1).getPath().endsWith("deviceId=7&type=1"));
        LineChart chart = a.findViewById(R.id.chart);
        waitUntil(() -> chart.getData() != null);
        // A touch at the right edge picks the last entry (3月, 22); the marker shows the time and
        // the value with one decimal and ℃.
        touch(chart, chart.getWidth() - 1);
        View marker = ReflectionHelpers.getField(chart, "marker");
        assertEquals("3月\n22.0℃", ((TextView) marker.findViewById(R.id.marker_tv)).getText().toString());
    }
}
