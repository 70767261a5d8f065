package com.app.ral.views.charts.tempchart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Only declared by RoomDetailActivity (its trend is drawn by a LineChart).
 */
public class PolylineView extends View {

    public PolylineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
