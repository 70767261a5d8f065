/*
 * Marker for the energy chart: the same lookup as its parent, with the unit set to kWh after the
 * parent's constructor has set its default.
 */
package com.app.ral.room;

import android.content.Context;

import com.app.devlib.models.TempTendBean;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * The energy chart's marker: as XYMarkerView, in kWh.
 */
public class XYMarkerViewEnerge extends XYMarkerView {

    public XYMarkerViewEnerge(Context context, ValueFormatter xAxisValueFormatter, List<TempTendBean> list) {
        super(context, xAxisValueFormatter, list);
        unit = "kWh";
    }
}
