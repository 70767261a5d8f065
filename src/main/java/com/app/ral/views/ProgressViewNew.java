/*
 * A flat progress bar: onDraw paints a track over the whole view, then a fill from the left whose
 * width is currentCount over maxCount; each setter triggers a redraw.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar filled currentCount / maxCount of its width.
 */
public class ProgressViewNew extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxCount;
    private int currentCount;

    public ProgressViewNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        invalidate();
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0xFFE5E5E5);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // With maxCount zero or less only the track is drawn, so nothing divides by zero.
        if (maxCount > 0) {
            paint.setColor(0xFF3C99FF);
            // currentCount is clamped to 0..maxCount; e.g. width 300, current 5, max 20 gives 300
            // * 5 / 20 = 75 px.
            canvas.drawRect(0, 0, getWidth() * Math.max(0, Math.min(currentCount, maxCount)) / (float) maxCount, getHeight(), paint);
        }
    }
}
