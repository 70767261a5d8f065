// Stand-in for MPAndroidChart (not served by any registry): what BarChart and LineChart share (axes, X window, touch, marker).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<D extends ChartData<?>> extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected D data;
    protected Highlight highlight;
    private MarkerView marker;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true, dragEnabled = true, scrollable;
    private float visibleRange, viewX = -Float.MAX_VALUE, downX, lastX; // visibleRange 0: all of X
    // plot area (px), X window and Y range of the last layout
    protected float left, top, right, bottom, winX, winW, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(dp(10));
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public D getData() { return data; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setTouchEnabled(boolean b) { touchEnabled = b; }
    public void setDragEnabled(boolean b) { dragEnabled = b; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    /**
     * Only max is kept; MPAndroidChart also uses min, as the narrowest X window the user can zoom
     * to.
     */
    public void setVisibleXRange(float min, float max) { visibleRange = max; }
    // This stand-in has no zoom, no grid background and no extra offsets.
    public void setScaleEnabled(boolean b) { }
    public void setPinchZoom(boolean b) { }
    public void setDoubleTapToZoomEnabled(boolean b) { }
    public void setAutoScaleMinMaxEnabled(boolean b) { }
    public void setDrawGridBackground(boolean b) { }
    public void setGridBackgroundColor(int color) { }
    public void setExtraOffsets(float l, float t, float r, float b) { }

    public void setData(D data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    // Scrolls the X window to start at x (kept inside the X range).
    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /**
     * This gives one decimal place whatever the data is, while MPAndroidChart's default formatter
     * picks its number of digits from the data's range.
     */
    public ValueFormatter getDefaultValueFormatter() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.1f", value);
            }
        };
    }

    protected float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    protected float px(float x) { return left + (x - winX) / winW * (right - left); }
    protected float py(float y) { return bottom - (y - yMin) / (yMax - yMin) * (bottom - top); }

    protected abstract void drawData(Canvas c);

    private static String label(ValueFormatter f, float v) {
        return f != null ? f.getFormattedValue(v) : String.valueOf(v);
    }

    // Works out the ranges and the plot area; false when there is nothing to show.
    private boolean frame() {
        if (data == null || data.getEntryCount() == 0) return false;
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, th = paint.getTextSize(), labelW = 0;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.dataSets.size(); i++) {
            for (Entry e : data.set(i).entries) {
                x0 = Math.min(x0, e.getX()); x1 = Math.max(x1, e.getX());
                yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
            }
        }
        if (xAxis.axisMinimum != null) x0 = xAxis.axisMinimum;
        if (xAxis.axisMaximum != null) x1 = xAxis.axisMaximum;
        // The Y range comes from the left axis alone and fits the data exactly. MPAndroidChart
        // adds 10% space above and below by default. It also draws the right axis, the legend and
        // the description by default, and none of these are drawn here.
        if (axisLeft.axisMinimum != null) yMin = axisLeft.axisMinimum;
        if (axisLeft.axisMaximum != null) yMax = axisLeft.axisMaximum;
        if (yMax <= yMin) yMax = yMin + 1;
        float range = Math.max(x1 - x0, 1e-3f);
        winW = visibleRange > 0 && visibleRange < range ? visibleRange : range;
        scrollable = winW < range;
        winX = viewX = Math.max(x0, Math.min(viewX, x1 - winW));
        int n = Math.max(axisLeft.labelCount - 1, 1);
        for (int i = 0; axisLeft.enabled && axisLeft.drawLabels && i <= n; i++) {
            labelW = Math.max(labelW, paint.measureText(label(axisLeft.valueFormatter, yMin + (yMax - yMin) * i / n)) + dp(4));
        }
        left = getPaddingLeft() + labelW + dp(2);
        top = getPaddingTop() + th;
        right = getWidth() - getPaddingRight() - dp(8);
        bottom = getHeight() - getPaddingBottom() - (xAxis.enabled && xAxis.drawLabels ? th + dp(6) : 0);
        return right > left && bottom > top;
    }

    @Override
    protected void onDraw(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp(0.5f));
        if (!frame()) {
            paint.setColor(0xffbb7300);
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        int n = Math.max(axisLeft.labelCount - 1, 1);
        for (int i = 0; axisLeft.enabled && i <= n; i++) {
            float v = yMin + (yMax - yMin) * i / n, y = py(v);
            if (axisLeft.drawGridLines) {
                paint.setColor(Color.LTGRAY);
                paint.setPathEffect(axisLeft.gridDash);
                c.drawLine(left, y, right, y, paint);
                paint.setPathEffect(null);
            }
            paint.setColor(axisLeft.textColor);
            if (axisLeft.drawLabels) c.drawText(label(axisLeft.valueFormatter, v), left - dp(4), y + dp(3), paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(xAxis.textColor);
        // An X label goes at every whole number in the window, ignoring the X axis's labelCount
        // and granularity, which MPAndroidChart uses to space its X labels.
        for (int i = (int) Math.ceil(winX); xAxis.enabled && xAxis.drawLabels && i <= winX + winW + 1e-3f; i++) {
            String s = label(xAxis.valueFormatter, i);
            float half = paint.measureText(s) / 2;
            c.drawText(s, Math.max(half, Math.min(getWidth() - half, px(i))), bottom + dp(4) + paint.getTextSize(), paint);
        }
        if (xAxis.enabled && xAxis.drawAxisLine) {
            paint.setColor(xAxis.axisLineColor);
            paint.setStrokeWidth(dp(xAxis.axisLineWidth));
            c.drawLine(left, bottom, right, bottom, paint);
        }
        int save = c.save();
        c.clipRect(left, top - dp(6), right, bottom);
        drawData(c);
        c.restoreToCount(save);
        if (highlight != null && marker != null) marker.draw(c, px(highlight.getX()), py(highlight.getY()));
    }

    // A drag scrolls the X window; a tap picks the nearest entry and shows the marker there.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled || !frame()) return false;
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                if (dragEnabled && scrollable && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled) viewX = winX - (x - lastX) * winW / (right - left);
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                // The nearest entry is chosen by X distance alone. Tapping the entry that is
                // already highlighted keeps it highlighted, while MPAndroidChart clears the
                // highlight.
                if (Math.abs(x - downX) < dp(8)) highlightAt(winX + (x - left) / (right - left) * winW);
                break;
        }
        invalidate();
        return true;
    }

    private void highlightAt(float xv) {
        float best = Float.MAX_VALUE;
        Entry hit = null;
        int set = 0;
        for (int i = 0; i < data.dataSets.size(); i++) {
            DataSet<?> s = data.set(i);
            for (Entry e : s.entries) {
                if (s.highlightEnabled && Math.abs(e.getX() - xv) < best) {
                    best = Math.abs(e.getX() - xv);
                    hit = e;
                    set = i;
                }
            }
        }
        if (hit == null) return;
        highlight = new Highlight(hit.getX(), hit.getY(), set);
        if (marker != null) marker.refreshContent(hit, highlight);
    }
}
