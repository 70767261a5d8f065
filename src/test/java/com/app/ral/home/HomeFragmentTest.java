/*
 * Robolectric tests of the home fragment against canned HTTP replies. home() builds MainActivity
 * through MainActivityTest.home with a state JSON and waits for the fan label to read high, so
 * every control has a confirmed state before a test acts. Helpers read view text, switch icons as
 * resource-id strings, the mode adapter and recorded request bodies. The tests check that each
 * control sends its request and that a refusal puts back the last confirmed value. They also check
 * confirmation before switching or turning off a mode, the energy chart, the notices and the saved
 * logo.
 */
package com.app.ral.home;

import static com.app.ral.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.forward.androids.views.StringScrollPicker;

import com.app.devlib.models.NoticeBean;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.AppTest;
import com.app.ral.MainActivity;
import com.app.ral.MainActivityTest;
import com.app.ral.R;
import com.app.ral.home.adapter.ModeAdapter;
import com.app.ral.notice.NoticeActivity;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTest {
    /**
     * ON and OFF are resource ids as strings so several sw() results can be joined and compared in
     * one assert. OFF_STATE has systemSwitch false, no air data and no runtime periods, yet its
     * fan speed still shows as high, so home() can wait for it.
     */
    static final String MODE = "/system/business/changeMode", FAN = "/system/business/changeWindSpeed", SCENE = "/system/business/changeScene",
            RT = "/system/config/runtime", EL = "/system/home/getElecRecord", ON = "" + R.mipmap.icon_mode_switch_on, OFF = "" + R.mipmap.icon_mode_switch_off,
            OFF_STATE = "{'airQuality':{'deviceNo':'AQ','data':[]},'system':{'systemSwitch':false,'mode':'heating','scene':'default','fanSpeed':'sHighWind'},"
                    + "'status':1,'runtime':{'enable':false,'list':[]}}";
    MainActivity a;

    /** Home with the state applied (its fan speed is high). */
    void home(String state) {
        a = MainActivityTest.home(replies, BOXES, state);
        waitUntil(() -> "高速".equals(text(R.id.windspeed_tv)));
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The resource of a switch: a scene's right-hand drawable or the runtime switch's background. */
    String sw(int id) {
        View v = a.findViewById(id);
        // getCreatedFromResId gives the resource a drawable was loaded from; a scene TextView uses
        // its right-hand drawable (index 2), and the runtime switch uses its background.
        return "" + shadowOf(v instanceof TextView ? ((TextView) v).getCompoundDrawables()[2] : v.getBackground()).getCreatedFromResId();
    }

    ModeAdapter modes() {
        return (ModeAdapter) ((RecyclerView) a.findViewById(R.id.mode_listview)).getAdapter();
    }

    void tapMode(int i) {
        // findViewHolderForAdapterPosition returns null for an item that is not laid out; the
        // tests only tap positions 0 and 1.
        click(((RecyclerView) a.findViewById(R.id.mode_listview)).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.list_item));
    }

    /**
     * The index is zero-based over the requests recorded for path, so body(MODE, 2) is the third
     * call.
     */
    String body(String path, int i) {
        return calls(path).get(i).getBody().readUtf8();
    }

    @Test
    public void homeShowsTheBoxStateWeatherNoticeAndSavesTheTheme() {
        home(STATE);
        waitUntil(() -> "维护通知".equals(text(R.id.notice_tv)) && "26°".equals(text(R.id.weather_tv)));
        assertEquals(1, modes().getSelectModeIndex());
        assertEquals(2, ((SeekBar) a.findViewById(R.id.windspeed_seekbar)).getProgress());
        // With STATE, leave-home is on, intelligent is off and the runtime switch is on.
        assertEquals(ON + OFF + ON, sw(R.id.leave_home_mode_tv) + sw(R.id.intelligent_mode_tv) + sw(R.id.runtime_switch_tv));
        assertEquals(View.GONE, a.findViewById(R.id.air_empty).getVisibility());
        assertEquals("多云 广东·深圳 68% 22μg/m³ 优", text(R.id.weather_desc_tv) + " " + text(R.id.local_tv) + " " + text(R.id.humidity_tv) + " "
                + text(R.id.pm_tv) + " " + text(R.id.air_tv));
        waitUntil(() -> "http://x/logo.png".equals(SharedPrefUtils.obtainData(a, "appLogo", null)));
    }

    @Test
    public void systemOffSelectsNoModeAndNoAirQualityShowsEmpty() {
        home(OFF_STATE);
        assertEquals(-1, modes().getSelectModeIndex());
        assertEquals(View.VISIBLE, a.findViewById(R.id.air_empty).getVisibility());
        assertEquals(ON, sw(R.id.intelligent_mode_tv));
    }

    @Test
    public void modeTurnsOnAtOnceAndAsksBeforeSwitchingOrTurningOff() {
        home(OFF_STATE);
        replies.put(MODE, ok("null"));
        // With the system off, tapping a mode sends switch true at once, with no dialog.
        tapMode(0);
        waitUntil(() -> modes().getSelectModeIndex() == 0);
        assertEquals(j("{'edgeNo':'E1','mode':'refrigeration','switch':true}"), body(MODE, 0));
        // Tapping another mode while one is on must ask first; the request is sent only after the
        // right button.
        tapMode(1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("是否切换到制热模式", text(d, R.id.content_tv));
        click(d.findViewById(R.id.right_tv));
        waitUntil(() -> modes().getSelectModeIndex() == 1);
        // Tapping the selected mode asks to turn the system off; this reply refuses it.
        replies.put(MODE, refused("x"));
        tapMode(1);
        d = ShadowDialog.getLatestDialog();
        assertEquals("确认关闭系统吗？", text(d, R.id.content_tv));
        click(d.findViewById(R.id.right_tv));
        waitUntil(() -> calls(MODE).size() == 3);
        // Settling lets the refusal be handled, so the check that index 1 is kept is not made too
        // early.
        settle(300);
        assertTrue(body(MODE, 2).contains("\"switch\":false"));
        assertEquals(1, modes().getSelectModeIndex());
    }

    @Test
    public void fanSpeedSendsTheDraggedSpeedAndARefusalPutsBackTheConfirmedOne() {
        home(STATE);
        SeekBar bar = a.findViewById(R.id.windspeed_seekbar);
        replies.put(FAN, refused("主机离线"));
        bar.setProgress(0);
        // The listener is called with fromUser true so the fragment treats the change as a drag
        // and sends the speed.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        // After the refusal the bar must return to the confirmed speed, 2.
        waitUntil(() -> bar.getProgress() == 2);
        assertEquals("主机离线", ShadowToast.getTextOfLatestToast());
        replies.put(FAN, ok("null"));
        bar.setProgress(1);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1, true);
        waitUntil(() -> "中速".equals(text(R.id.windspeed_tv)));
        // The second FAN request carries mediWind for progress 1.
        assertTrue(body(FAN, 1).contains("\"windSpeed\":\"mediWind\""));
        // Once medium speed is confirmed, the fan image runs an animation whose duration is 2000
        // ms.
        assertEquals(2000, a.findViewById(R.id.windspeed_img).getAnimation().getDuration());
    }

    @Test
    public void beforeAnyStateARefusedFanSpeedLeavesTheBarAndTheOtherControlsWait() {
        // With state "null" there is no confirmed speed, so a refusal leaves the bar where it was
        // dragged, and the runtime and scene controls send nothing.
        a = MainActivityTest.home(replies, BOXES, "null");
        replies.put(FAN, refused("主机离线"));
        SeekBar bar = a.findViewById(R.id.windspeed_seekbar);
        bar.setProgress(2);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
        waitUntil(() -> "主机离线".equals(ShadowToast.getTextOfLatestToast()));
        // Settling gives any rollback time to run before the position is checked.
        settle(100);
        assertEquals(2, bar.getProgress());
        for (int id : new int[] {R.id.runtime_tv, R.id.runtime_switch_layout, R.id.intelligent_mode_tv}) click(a.findViewById(id));
        assertTrue(calls(RT).isEmpty() && calls(SCENE).isEmpty());
    }

    @Test
    public void sceneSendsItsSceneAndARefusalRedrawsThePrevious() {
        home(STATE);
        replies.put(SCENE, refused("主机离线"));
        click(a.findViewById(R.id.intelligent_mode_tv));
        waitUntil(() -> "主机离线".equals(ShadowToast.getTextOfLatestToast()));
        // After the refused tap, the previous scene is drawn again: leave-home on and intelligent
        // off.
        assertEquals(ON + OFF, sw(R.id.leave_home_mode_tv) + sw(R.id.intelligent_mode_tv));
        replies.put(SCENE, ok("null"));
        click(a.findViewById(R.id.intelligent_mode_tv));
        waitUntil(() -> ON.equals(sw(R.id.intelligent_mode_tv)));
        assertEquals(OFF, sw(R.id.leave_home_mode_tv));
        // The accepted second request sends scene default for the intelligent switch.
        assertTrue(body(SCENE, 1).contains("\"scene\":\"default\""));
    }

    @Test
    public void runtimeDialogSendsThePickedPeriodWithTheCurrentFlag() {
        home(STATE);
        replies.put(RT, ok("null"));
        click(a.findViewById(R.id.runtime_tv));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("22:00", text(d, R.id.end_tv));
        // Tapping start opens the hour picker; position 10 gives 10:00. The first right_tv
        // confirms the picker and the second confirms the dialog.
        click(d.findViewById(R.id.start_tv));
        ((StringScrollPicker) d.findViewById(R.id.view_hour)).setSelectedPosition(10);
        click(d.findViewById(R.id.right_tv));
        click(d.findViewById(R.id.right_tv));
        waitUntil(() -> calls(RT).size() == 1);
        String b = body(RT, 0);
        // enable true comes from the current runtime flag in STATE, not from the dialog.
        assertTrue(b, b.contains("\"enable\":true") && b.contains(j("[{'startTime':'10:00','endTime':'22:00'}]")));
    }

    @Test
    public void runtimeWithoutPeriodIsTheWholeDayAndTheSwitchFlipsOnlyOnSuccess() {
        home(OFF_STATE);
        click(a.findViewById(R.id.runtime_tv));
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty period list is shown as the whole day.
        assertEquals("00:00-23:59", text(d, R.id.start_tv) + "-" + text(d, R.id.end_tv));
        d.dismiss();
        replies.put(RT, refused("主机离线"));
        click(a.findViewById(R.id.runtime_switch_layout));
        waitUntil(() -> "主机离线".equals(ShadowToast.getTextOfLatestToast()));
        // A refused toggle leaves the switch off; it flips only when the request succeeds.
        assertEquals(OFF, sw(R.id.runtime_switch_tv));
        replies.put(RT, ok("null"));
        click(a.findViewById(R.id.runtime_switch_layout));
        waitUntil(() -> ON.equals(sw(R.id.runtime_switch_tv)));
        // The second, accepted request carries the whole-day period that the dialog showed.
        String b = body(RT, 1);
        assertTrue(b, b.contains("\"enable\":true") && b.contains(j("[{'startTime':'00:00','endTime':'23:59'}]")));
    }

    @Test
    public void energyTabsReloadTheChartWithTheirTypeAndNoDataHidesIt() {
        home(STATE);
        BarChart chart = a.findViewById(R.id.chart);
        waitUntil(() -> chart.getData() != null);
        // The day tab is the default and asks with type=0.
        assertTrue(asked(requests, EL + "?edgeNo=E1&type=0"));
        assertEquals(2, chart.getData().getEntryCount());
        // The x-axis formatter gives 04:00 for index 1.
        assertEquals("04:00", chart.getXAxis().valueFormatter.getFormattedValue(1));
        ViewGroup scale = a.findViewById(R.id.leftDegress_line);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < scale.getChildCount(); i++) labels.append(((TextView) scale.getChildAt(i)).getText()).append(' ');
        assertEquals("2.0 1.6 1.2 0.8 0.4 0.0 ", labels.toString()); // max 2 in hundredths, five steps
        assertEquals(Utils.dip2px(a, 600f), chart.getWidth()); // the HorizontalScrollView keeps its 600dp
        TextView month = a.findViewById(R.id.tv_month);
        click(month);
        // The selected tab's text turns 0xFF007AFF.
        assertEquals(0xFF007AFF, month.getCurrentTextColor());
        waitUntil(() -> asked(requests, EL + "?edgeNo=E1&type=1"));
        click(a.findViewById(R.id.tv_year));
        waitUntil(() -> asked(requests, EL + "?edgeNo=E1&type=2"));
        settle(300); // the month and year replies land before the empty one
        // An empty list reply for the day tab must hide the whole energy layout.
        replies.put(EL, ok("[]"));
        click(a.findViewById(R.id.tv_day));
        waitUntil(() -> a.findViewById(R.id.energy_monitor_layout).getVisibility() == View.GONE);
    }

    @Test
    public void msgImgOpensTheNoticesAndTheirSystemInfoTab() {
        home(STATE);
        click(a.findViewById(R.id.msg_img));
        // The intent started from msg_img is used to open NoticeActivity.
        NoticeActivity n = start(NoticeActivity.class, nextStarted(a));
        ListView list = n.findViewById(R.id.listView);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("维护通知", ((NoticeBean) list.getItemAtPosition(0)).content);
        // The system-info reply is set only now, so the first list comes from the notice reply.
        replies.put("/system/home/systemInfo", ok(j("[{'title':'固件','content':'已更新'}]")));
        click(n.findViewById(R.id.sysinfo_tab));
        waitUntil(() -> list.getCount() == 1 && "固件".equals(((NoticeBean) list.getItemAtPosition(0)).title));
    }
}
