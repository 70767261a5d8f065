/*
 * A dropdown of a room's modes: the constructor inflates one checkable row per mode, checks the
 * row whose key equals the current mode's, and wires each row to close the popup and pass its mode
 * on. The listener is set afterwards through the chained setter and read only at tap time.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.app.devlib.models.ModeEleBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;
import java.util.Objects;

/**
 * The room's modes, the current one checked; a tap reports the mode and closes the popup.
 */
public class MoreModePop extends PopupWindow {
    private OnModeSelectListener modeSelectListener;

    public MoreModePop(Context context, List<ModeEleBean> list, ModeEleBean current) {
        // 160 dp wide, as high as its rows; the last argument makes the popup focusable.
        super(View.inflate(context, R.layout.pop_list, null), Utils.dip2px(context, 160f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout pop_list = getContentView().findViewById(R.id.pop_list);
        for (ModeEleBean mode : list) {
            CheckedTextView item = (CheckedTextView) LayoutInflater.from(context).inflate(R.layout.pop_item, pop_list, false);
            item.setText(mode.text);
            // Compared by key, not identity, so a current bean from another list still finds its
            // row; a null current leaves every row unchecked.
            boolean selected = current != null && Objects.equals(mode.key, current.key);
            item.setChecked(selected);
            // The checked colour is the same value as RalConstData.MENU_ON_COLOR.
            item.setTextColor(selected ? 0xFF007AFF : 0xFF242C38);
            item.setOnClickListener(v -> {
                // Closed before the listener runs, so the popup is gone even when no listener is
                // set.
                dismiss();
                if (modeSelectListener != null) {
                    modeSelectListener.onModeSelect(mode);
                }
            });
            pop_list.addView(item);
        }
    }

    public MoreModePop setModeSelectListener(OnModeSelectListener modeSelectListener) {
        this.modeSelectListener = modeSelectListener;
        return this;
    }

    public interface OnModeSelectListener {
        void onModeSelect(ModeEleBean mode);
    }
}
