// Stand-in for MPAndroidChart (not served by any registry).
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
