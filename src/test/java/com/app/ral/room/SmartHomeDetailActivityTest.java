/*
 * Checks that the smart-home detail combines the skeleton (names and units) with the status values
 * into a list of a picture, one row per property and a footer, and that flipping the switch row
 * sends a command and the row follows the reply.
 */
package com.app.ral.room;

import static com.app.ral.room.RoomDetailActivityTest.q;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.app.ral.AppTest;
import com.app.ral.R;

import org.junit.Test;

public class SmartHomeDetailActivityTest extends AppTest {
    static final String CMD = "/system/smartHome/commands";

    @Test
    public void showsPropertiesAndTheSwitchSendsItsValue() {
        loggedIn();
        replies.put("/system/smartHome/getSkeleton", ok(q("{'name':'插座','properties':[{'id':'switch','name':'开关'},{'id':'power','name':'功率','unit':'W'}]}")));
        replies.put("/system/smartHome/getStatus", ok(q("{'properties':{'switch':true,'power':35.0}}")));
        SmartHomeDetailActivity a = start(SmartHomeDetailActivity.class, new Intent().putExtra("deviceNo", "S2"));
        ListView list = a.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4); // picture, two rows, footer
        assertEquals("插座", ((TextView) a.findViewById(R.id.title_tv)).getText().toString());
        View power = list.getAdapter().getView(2, null, list);
        // The power value 35.0 shows as 35W, without the ".0".
        assertEquals("功率 35W", ((TextView) power.findViewById(R.id.text)).getText() + " " + ((TextView) power.findViewById(R.id.property_value_tv)).getText());
        Switch sw = list.getAdapter().getView(1, null, list).findViewById(R.id.property_switch);
        assertTrue(sw.isChecked());
        replies.put(CMD, ok("null"));
        sw.performClick(); // a Switch has no click listener: performClick toggles it and returns false
        waitUntil(() -> calls(CMD).size() == 1);
        // The command carries the device number and only the changed property.
        assertEquals(q("{'deviceNo':'S2','properties':{'switch':false}}"), calls(CMD).get(0).getBody().readUtf8());
        // The row is fetched again from the adapter, so the check sees the state after the reply.
        waitUntil(() -> !((Switch) list.getAdapter().getView(1, null, list).findViewById(R.id.property_switch)).isChecked());
    }
}
