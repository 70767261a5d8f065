// Stand-in for StringScrollPicker (not served by any registry): a vertical text picker.
package cn.forward.androids.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library picker, this stub has no fling and no animated settle; it stops at the first
 * and last item, and when the finger lifts, offset snaps to zero at once.
 */
public class StringScrollPicker extends View {
    public interface OnSelectedListener {
        void onSelected(StringScrollPicker view, int position);
    }

    private static final int VISIBLE_ITEMS = 5;
    private List<CharSequence> data = new ArrayList<>();
    private int selected, downSelected;
    private float offset, downY, lastY; // offset: drag in px, > 0 moves the items down
    private OnSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StringScrollPicker(Context context) { this(context, null); }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<CharSequence> data) {
        this.data = data;
        selected = 0;
        offset = 0;
        invalidate();
    }

    public List<CharSequence> getData() { return data; }

    public CharSequence getSelectedItem() {
        return data.isEmpty() ? null : data.get(selected);
    }

    public void setSelectedPosition(int position) {
        if (position < 0 || position >= data.size()) return;
        selected = position;
        offset = 0;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) { this.listener = listener; }

    private float itemHeight() {
        return Math.max(getHeight(), 1) / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas c) {
        float h = itemHeight(), mid = getHeight() / 2f + offset;
        for (int i = 0; i < data.size(); i++) {
            float y = mid + (i - selected) * h;
            if (y < -h || y > getHeight() + h) continue;
            paint.setTextSize(h * (i == selected ? 0.55f : 0.4f));
            paint.setColor(i == selected ? 0xff3c99ff : 0xff999999);
            c.drawText(data.get(i).toString(), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    // A drag moves the items; a tap above or below the centre moves the selection by the rows tapped.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (data.isEmpty()) return false;
        float y = ev.getY(), h = itemHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = y;
                downSelected = selected;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                offset += y - lastY;
                lastY = y;
                while (offset > h / 2 && selected > 0) { selected--; offset -= h; }
                while (offset < -h / 2 && selected < data.size() - 1) { selected++; offset += h; }
                offset = Math.max(-h / 2, Math.min(h / 2, offset));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(y - downY) < h / 4) {
                    int rows = Math.round((y - getHeight() / 2f) / h);
                    selected = Math.max(0, Math.min(data.size() - 1, selected + rows));
                }
                offset = 0;
                if (selected != downSelected && listener != null) listener.onSelected(this, selected);
                break;
        }
        invalidate();
        return true;
    }
}
