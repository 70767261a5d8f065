/*
 * Drives MainActivity against canned HTTP replies: choosing and saving the first box, keeping a
 * saved one, the offline dialog, switching boxes from the box dialog, and the bottom tabs with the
 * back-press toast. home() loads every reply the home screen asks for and starts the activity
 * logged in.
 */
package com.app.ral;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.utils.RalConstData;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    /**
     * BOXES has E1 with status 1 and E2 with status 2, which the tests below see as online and
     * offline; STATE is heating at high fan speed with one run period.
     */
    public static final String ST = "/system/home/systemState", BOXES = "[{'edgeNo':'E1','name':'一号','status':1},{'edgeNo':'E2','name':'二号','status':2}]",
            STATE = "{'airQuality':{'deviceNo':'AQ','data':[{'key':'co2','name':'CO2','value':'600'}]},'system':{'systemSwitch':true,'mode':'heating',"
                    + "'scene':'leaveHome','fanSpeed':'highWind'},'status':1,'runtime':{'enable':true,'list':[{'startTime':'08:00','endTime':'22:00'}]}}";

    public static String j(String s) {
        // Lets the replies be written with single quotes.
        return s.replace('\'', '"');
    }

    /** MainActivity logged in with these boxes and every selected box in this state. */
    public static MainActivity home(Map<String, String> r, String boxes, String state) {
        loggedIn();
        r.put("/system/home/listEdge", ok(j(boxes)));
        r.put(ST, ok(j(state)));
        r.put("/system/home/cityWeather", ok(j("{'temp':'26','condition':'多云','province':'广东','city':'深圳','humidity':'68','pm25':'22','aqiLevel':'优'}")));
        r.put("/system/home/listNotice", ok(j("[{'title':'t','content':'维护通知'},{'content':'b'}]")));
        r.put("/system/home/getElecRecord", ok(j("[{'time':'00:00','value':1.5},{'time':'04:00','value':2}]")));
        r.put("/system/home/getLastTheme", ok(j("{'logo':'http://x/logo.png'}")));
        return start(MainActivity.class, null);
    }

    /** Earlier tests' screens stay registered on EventBus and may ask too, so look for the request, not a count. */
    public static boolean asked(List<RecordedRequest> l, String pathAndQuery) {
        // getPath includes the query, so the parameters must match exactly.
        return l.stream().anyMatch(r -> r.getPath().equals(pathAndQuery));
    }

    static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.title_tv)).getText().toString();
    }

    @Test
    public void boxesSelectAndSaveTheFirstThenLoadItsState() {
        MainActivity a = home(replies, BOXES, STATE);
        // With nothing saved, the first box E1 is chosen and its state fetched.
        waitUntil(() -> asked(requests, ST + "?edgeNo=E1"));
        assertEquals("E1", App.selectBoxDeviceNo);
        assertEquals("E1", SharedPrefUtils.obtainData(a, "select_box", ""));
        // E1 has status 1, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void savedBoxIsKeptAndAnOfflineFirstBoxOpensTheDialog() {
        SharedPrefUtils.saveData(RuntimeEnvironment.getApplication(), "select_box", "E1");
        // E2 comes first but the saved E1 is kept; the first box's status 2 still brings up the
        // offline dialog.
        MainActivity a = home(replies, "[{'edgeNo':'E2','status':2},{'edgeNo':'E1','status':1}]", STATE);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("E1", App.selectBoxDeviceNo);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.device_offline_title), title(d));
        // One button only: the left one is hidden as ConfirmDialog's setShowBtnNo(2) does.
        assertEquals(View.GONE, d.findViewById(R.id.left_tv).getVisibility());
    }

    @Test
    public void emptyBoxListDoesNothing() {
        // Preset so the test can see that an empty list leaves the selection untouched.
        App.selectBoxDeviceNo = "X";
        MainActivity a = home(replies, "[]", STATE);
        waitUntil(() -> asked(requests, "/system/home/listEdge"));
        // Gives the app time to act on the empty list before checking that it did nothing.
        settle(300);
        assertEquals("X", App.selectBoxDeviceNo);
        assertEquals("", SharedPrefUtils.obtainData(a, "select_box", ""));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void moreBoxSelectsAnotherAndReloadsHomeForIt() {
        MqttBiz.subscriptions = null; // no broker here: the MQTT side is not this test's
        MainActivity a = home(replies, BOXES, STATE);
        waitUntil(() -> asked(requests, ST + "?edgeNo=E1"));
        click(a.findViewById(R.id.morebox_img));
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.box_listview);
        waitUntil(() -> rv.getChildCount() == 2);
        // The first row, E1 with status 1, shows "已连接".
        assertEquals("已连接", ((TextView) rv.getChildAt(0).findViewById(R.id.box_connect_tv)).getText().toString());
        click(rv.getChildAt(1).findViewById(R.id.changebox_img));
        // The choice is saved as soon as the click has been handled.
        assertEquals("E2", SharedPrefUtils.obtainData(a, "select_box", ""));
        waitUntil(() -> asked(requests, ST + "?edgeNo=E2"));
        // E2 has status 2, so the offline dialog follows.
        assertEquals(a.getString(R.string.device_offline_title), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void tabsSwitchFragmentColourAndIconAndBackOnceToasts() {
        MainActivity a = home(replies, BOXES, STATE);
        TextView room = a.findViewById(R.id.room_tv), home = a.findViewById(R.id.home_tv);
        click(room);
        assertTrue(a.fragment instanceof RoomFragment);
        assertEquals(RalConstData.MENU_ON_COLOR, room.getCurrentTextColor());
        assertEquals(RalConstData.MENU_OFF_COLOR, home.getCurrentTextColor());
        // Index 1 of getCompoundDrawables is the top drawable; the unselected home tab shows its
        // OFF icon.
        assertEquals(R.mipmap.icon_home_off, shadowOf(home.getCompoundDrawables()[1]).getCreatedFromResId());
        click(a.findViewById(R.id.me_tv));
        assertTrue(a.fragment instanceof MeFragment);
        click(home);
        assertTrue(a.fragment instanceof HomeFragment);
        // The first back press only toasts and leaves the activity running.
        a.onBackPressed();
        assertEquals(a.getString(R.string.double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
