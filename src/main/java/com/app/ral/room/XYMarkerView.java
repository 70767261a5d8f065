/*
 * Chart marker that, for each highlight, finds the touched point's time in list by the entry's
 * rounded x and shows it above the y value with a unit, which subclasses may change.
 */
package com.app.ral.room;

import android.content.Context;
import android.widget.TextView;

import com.app.devlib.models.TempTendBean;
import com.app.ral.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Chart marker: the touched point's time (the entry's x is its index in list) and value.
 */
public class XYMarkerView extends MarkerView {
    private final TextView marker_tv;
    private final List<TempTendBean> list;
    protected String unit = "℃";

    public XYMarkerView(Context context, ValueFormatter xAxisValueFormatter, List<TempTendBean> list) {
        super(context, R.layout.marker_view);
        this.list = list;
        marker_tv = findViewById(R.id.marker_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Rounding turns a float x such as 2.9999 into index 3; an index outside list shows an
        // empty time.
        int index = Math.round(e.getX());
        String time = index >= 0 && index < list.size() ? list.get(index).time : "";
        marker_tv.setText(time + "\n" + e.getY() + unit);
        super.refreshContent(e, highlight);
    }
}
