// Stand-in for MPAndroidChart (not served by any registry): the entries and style both kinds of set share (the charts read the fields).
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class DataSet<T extends Entry> {
    public final List<T> entries;
    public final String label;
    public int color = 0xff8cc8ff, highLightColor = 0xffbb7300;
    public boolean drawValues = true, highlightEnabled = true;
    public float valueTextSize = 9f;

    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setHighlightEnabled(boolean b) { highlightEnabled = b; }
    public void setDrawValues(boolean b) { drawValues = b; }
    public void setValueTextSize(float size) { valueTextSize = size; }
}
