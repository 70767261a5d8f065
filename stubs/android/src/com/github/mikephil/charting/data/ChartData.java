// Stand-in for MPAndroidChart (not served by any registry): the data sets of a chart; each one is a DataSet.
package com.github.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<T> {
    public final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public DataSet<?> set(int i) { return (DataSet<?>) dataSets.get(i); }

    public int getEntryCount() {
        int n = 0;
        for (int i = 0; i < dataSets.size(); i++) n += set(i).entries.size();
        return n;
    }
}
