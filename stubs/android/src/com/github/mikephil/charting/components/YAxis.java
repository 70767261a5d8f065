// Stand-in for MPAndroidChart (not served by any registry).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
