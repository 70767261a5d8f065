// Stand-in for MPAndroidChart (not served by any registry): draws one plain bar per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context) { this(context, null); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Only filled rectangles are drawn here; MPAndroidChart's bar renderer also draws each entry's
     * value as text by default.
     */
    @Override
    protected void drawData(Canvas c) {
        float half = data.getBarWidth() / 2;
        for (int i = 0; i < data.dataSets.size(); i++) {
            DataSet<?> s = data.set(i);
            for (Entry e : s.entries) {
                boolean hit = highlight != null && highlight.getX() == e.getX() && s.highlightEnabled;
                paint.setColor(hit ? s.highLightColor : s.color);
                c.drawRect(px(e.getX() - half), py(Math.max(e.getY(), 0)), px(e.getX() + half), py(Math.min(e.getY(), 0)), paint);
            }
        }
    }
}
