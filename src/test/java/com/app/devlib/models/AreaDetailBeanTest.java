/*
 * Checks that getTempByUnit rounds a reading to the nearest step, using whole degrees when no
 * tempSet is present.
 */
package com.app.devlib.models;

import static org.junit.Assert.assertEquals;

import com.app.ral.AppTest;

import org.junit.Test;

public class AreaDetailBeanTest extends AppTest {
    @Test
    public void tempByUnitRoundsToTheStep() {
        AreaDetailBean bean = new AreaDetailBean();
        assertEquals("24.0", bean.getTempByUnit(24.3f)); // no tempSet: step 1
        bean.tempSet = new TempSetBean();
        bean.tempSet.step = "0.5";
        // With step 0.5, 24.3 goes up to 24.5 and 24.2 down to 24.0.
        assertEquals("24.5 24.0", bean.getTempByUnit(24.3f) + " " + bean.getTempByUnit(24.2f));
    }
}
