// Stand-in for MPAndroidChart (not served by any registry): draws each set as a plain polyline (horizontal curves in HORIZONTAL_BEZIER mode).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) { this(context, null); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawData(Canvas c) {
        for (int i = 0; i < data.dataSets.size(); i++) {
            LineDataSet s = (LineDataSet) data.set(i);
            Path path = new Path();
            float x0 = 0, y0 = 0;
            for (Entry e : s.entries) {
                float x = px(e.getX()), y = py(e.getY());
                if (path.isEmpty()) path.moveTo(x, y);
                else if (s.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) path.cubicTo((x0 + x) / 2, y0, (x0 + x) / 2, y, x, y);
                else path.lineTo(x, y);
                x0 = x;
                y0 = y;
            }
            if (s.entries.isEmpty()) continue;
            if (s.drawFilled) {
                Path fill = new Path(path);
                fill.lineTo(x0, bottom);
                fill.lineTo(px(s.entries.get(0).getX()), bottom);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(s.fillColor);
                paint.setAlpha(85);
                c.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(s.lineWidth));
            paint.setColor(s.color);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(s.circleColor);
            for (Entry e : s.entries) c.drawCircle(px(e.getX()), py(e.getY()), dp(s.circleRadius), paint);
        }
        // Only a vertical line marks the highlight, and no value text is drawn for any set, while
        // MPAndroidChart adds a horizontal line and value labels by default.
        if (highlight != null) {
            LineDataSet s = (LineDataSet) data.set(highlight.getDataSetIndex());
            paint.setStrokeWidth(dp(s.highlightLineWidth));
            paint.setColor(s.highLightColor);
            paint.setPathEffect(s.highlightDash);
            c.drawLine(px(highlight.getX()), top, px(highlight.getX()), bottom, paint);
            paint.setPathEffect(null);
        }
    }
}
