/*
 * Robolectric tests for the room fragment, hosted in a bare FragmentActivity with canned
 * device-group replies. The first test checks that groups become tabs and ViewPager pages of rows,
 * that the more-rooms popup jumps to a group, that rows open a room detail by deviceId or another
 * detail by deviceNo, and that a box-change broadcast reloads the groups for the new box. The
 * second test removes the fragment before its reply arrives and passes as long as nothing throws.
 */
package com.app.ral.room;

import static com.app.ral.room.RoomDetailActivityTest.q;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.ral.AppTest;
import com.app.ral.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RoomFragmentTest extends AppTest {
    static final String GROUPS = "/system/smartHome/deviceGroups";

    /**
     * Flattens text depth-first, adding "|" after each TextView, so an empty text still shows as
     * "||"; views with no text add nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void groupsBecomeTabsAndPagesOfRooms() {
        loggedIn();
        App.selectBoxDeviceNo = "E1";
        replies.put(GROUPS, ok(q("[{'id':1,'name':'一楼','list':[{'deviceId':-1,'deviceNo':'R1','areaName':'客厅','name':'客厅空调','type':'room','power':true,"
                + "'temperature':'26.5','humidity':'55'},{'deviceNo':'S2','areaName':'书房','name':'插座'}]},{'id':2,'name':'二楼','list':[]}]")));
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RoomFragment()).commitNow();
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Two pages must exist as children before the first page's rows are read.
        waitUntil(() -> texts(a.findViewById(R.id.tabs)).equals("一楼|二楼|") && pager.getChildCount() == 2);
        ViewGroup list = pager.getChildAt(0).findViewById(R.id.group_list);
        // The socket row has empty readings and 关闭, the room row has ℃, % and 开启 from power true,
        // and a 常用房间 section repeats the room.
        assertEquals("书房|插座|||关闭|客厅|客厅空调|26.5℃|55%|开启|常用房间|客厅空调|26.5℃|55%|开启|", texts(list));

        click(a.findViewById(R.id.morerom_btn));
        ViewGroup pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        assertEquals("一楼|二楼|", texts(pop));
        assertEquals(160 + "x" + 44, pop.getWidth() + "x" + pop.getChildAt(1).getHeight()); // pop_list's and pop_item's dp (density 1)
        // Choosing the second group moves the pager to page 1.
        click(pop.getChildAt(1));
        assertEquals(1, pager.getCurrentItem());

        // The room row starts its detail with deviceId -1; the socket row, which has no deviceId,
        // passes its deviceNo instead.
        click(list.getChildAt(3));
        assertEquals(-1, nextStarted(a).getIntExtra("deviceId", 0));
        click(list.getChildAt(1));
        assertEquals("S2", nextStarted(a).getStringExtra("deviceNo")); // SmartHomeDetailActivity

        App.selectBoxDeviceNo = "E2";
        // After the broadcast, groups are requested again with the new box number ending the
        // query.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.app.ral.CHANGE_BOX_ACTION"));
        waitUntil(() -> calls(GROUPS).size() == 2);
        assertTrue(calls(GROUPS).get(1).getPath().endsWith("=E2"));
    }

    @Test
    public void groupsArrivingAfterTheTabIsLeftAreDropped() {
        loggedIn();
        replies.put(GROUPS, ok("[]"));
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RoomFragment f = new RoomFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Removed straight after adding, so the group reply arrives with the fragment gone; settle
        // gives it time to be handled.
        a.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        waitUntil(() -> calls(GROUPS).size() == 1);
        settle(200);
    }
}
