// Stand-in for MPAndroidChart (not served by any registry).
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /**
     * There are only two modes here; MPAndroidChart also has STEPPED and CUBIC_BEZIER.
     */
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    public Mode mode = Mode.LINEAR;
    public float lineWidth = 1f, circleRadius = 4f, highlightLineWidth = 0.5f;
    public int circleColor = 0xff8cc8ff, fillColor = 0xff8cc8ff;
    public boolean drawFilled;
    public DashPathEffect highlightDash;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) { this.mode = mode; }
    public void setLineWidth(float w) { lineWidth = w; }
    public void setCircleColor(int c) { circleColor = c; }
    public void setCircleRadius(float r) { circleRadius = r; }
    public void setDrawFilled(boolean b) { drawFilled = b; }
    public void setFillColor(int c) { fillColor = c; }
    public void setHighlightLineWidth(float w) { highlightLineWidth = w; }
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }
}
