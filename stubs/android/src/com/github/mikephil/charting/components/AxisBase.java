// Stand-in for MPAndroidChart (not served by any registry): what the app sets on an axis; the chart reads the fields.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public Float axisMinimum, axisMaximum; // null: from the data
    public ValueFormatter valueFormatter;
    public boolean drawAxisLine = true, drawGridLines = true, drawLabels = true;
    public int axisLineColor = 0xff999999, labelCount = 6;
    public float axisLineWidth = 1f, granularity = 1f;
    public DashPathEffect gridDash;

    public void setAxisMinimum(float v) { axisMinimum = v; }
    public void setAxisMaximum(float v) { axisMaximum = v; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public void setDrawAxisLine(boolean b) { drawAxisLine = b; }
    public void setDrawGridLines(boolean b) { drawGridLines = b; }
    public void setDrawLabels(boolean b) { drawLabels = b; }
    public void setAxisLineColor(int c) { axisLineColor = c; }
    public void setAxisLineWidth(float w) { axisLineWidth = w; }
    public void setGranularity(float g) { granularity = g; }
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    // X labels sit on whole indexes and are kept inside the view anyway.
    public void setGranularityEnabled(boolean b) { }
    public void setAvoidFirstLastClipping(boolean b) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }
}
