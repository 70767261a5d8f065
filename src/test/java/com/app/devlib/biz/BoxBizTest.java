/*
 * Tests BoxBiz against canned replies: how getAreaDetail picks the set-point property by mode and
 * how getAreaGroupList sorts rooms into groups by area name.
 */
package com.app.devlib.biz;

import static com.app.ral.room.RoomDetailActivityTest.q;
import static org.junit.Assert.*;

import com.app.devlib.models.AreaDetailBean;
import com.app.devlib.models.AreaGroupBean;
import com.app.ral.AppTest;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BoxBizTest extends AppTest {
    AreaDetailBean detail(String mode, String props) {
        replies.put("/system/smartHome/getInfo", ok(q("{'deviceNo':'R5','runtime':{'enable':true,'list':[]},'properties':{'mode':{'value':'" + mode
                + "','dataType':{'elements':[{'key':'refrigeration','value':'1'},{'key':'heating','value':'2'}]}}" + props + "}}")));
        // An array in the reference lets a null result still mark the call as answered.
        AtomicReference<AreaDetailBean[]> r = new AtomicReference<>();
        BoxBiz.getAreaDetail(RuntimeEnvironment.getApplication(), 5, (code, msg, data) -> r.set(new AreaDetailBean[] {data}));
        waitUntil(() -> r.get() != null);
        return r.get()[0];
    }

    /**
     * The min equals the value, so a test can tell which property a set-point was taken from; max
     * and step are fixed.
     */
    static String set(String key, String value) {
        return ",'" + key + "':{'value':'" + value + "','dataType':{'min':'" + value + "','max':'30','step':'1'}}";
    }

    @Test
    public void setPointIsTempSetElseTheModesOne() {
        String both = set("coTempSet", "26") + set("heTempSet", "20");
        // A tempSet property wins over the mode's own ones.
        assertEquals("24", detail("1", set("tempSet", "24") + both).tempSet.value);
        AreaDetailBean cooling = detail("1", both);
        // Mode "1" is refrigeration in the elements list, so coTempSet's 26 is used, min included.
        assertEquals("26 26", cooling.tempSet.value + " " + cooling.tempSet.min);
        assertEquals("20", detail("2", both).tempSet.value);
        assertNull(detail("9", both)); // no mode matches: the choice fails the call
    }

    @Test
    public void groupsBucketByAreaAndTheFirstGetsTheMinusOneRoom() {
        replies.put("/system/smartHome/deviceGroups", ok(q("[{'id':1,'name':'一楼','list':[{'deviceId':1,'deviceNo':'R1','areaName':'A'},"
                + "{'deviceId':2,'deviceNo':'R2','areaName':'A'}]},{'id':2,'name':'二楼','list':[{'deviceId':-1,'deviceNo':'R9','areaName':'B'}]}]")));
        AtomicReference<List<AreaGroupBean>> r = new AtomicReference<>();
        BoxBiz.getAreaGroupList(RuntimeEnvironment.getApplication(), "E1", (code, msg, data) -> r.set(data));
        waitUntil(() -> r.get() != null);
        AreaGroupBean first = r.get().get(0), second = r.get().get(1);
        // The deviceId -1 room, listed under the second group, ends up in the first group's "常用房间"
        // bucket next to A's two rooms; the TreeSet gives a stable key order.
        assertEquals("一楼 [A, 常用房间] 2 R9", first.name + " " + new TreeSet<>(first.areaMap.keySet()) + " " + first.areaMap.get("A").size()
                + " " + first.areaMap.get("常用房间").get(0).deviceNo);
        assertEquals("二楼 [B]", second.name + " " + second.areaMap.keySet());
        // The second group's room is the very object indexed by its deviceNo in allAreaMap.
        assertSame(second.areaMap.get("B").get(0), BoxBiz.allAreaMap.get("R9"));
    }
}
