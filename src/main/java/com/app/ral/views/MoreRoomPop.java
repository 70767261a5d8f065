/*
 * A dropdown of room-group names: the constructor adds one row per group in list order and wires
 * each to close the popup and report the row's index to a listener set later through the chained
 * setter.
 */
package com.app.ral.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.devlib.models.AreaGroupBean;
import com.app.devlib.util.Utils;
import com.app.ral.R;

import java.util.List;

/**
 * The room groups' names; a tap reports the group's position and closes the popup.
 */
public class MoreRoomPop extends PopupWindow {
    private OnItemSelectListener itemSelectListener;

    public MoreRoomPop(Context context, List<AreaGroupBean> list) {
        super(View.inflate(context, R.layout.pop_list, null), Utils.dip2px(context, 160f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout pop_list = getContentView().findViewById(R.id.pop_list);
        for (int i = 0; i < list.size(); i++) {
            TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.pop_item, pop_list, false);
            item.setText(list.get(i).name);
            // A final copy of i for the lambda; the reported index points into list as it was
            // passed.
            int position = i;
            item.setOnClickListener(v -> {
                // Closed before reporting, and with no listener set a tap only closes it.
                dismiss();
                if (itemSelectListener != null) {
                    itemSelectListener.onItemSelect(position);
                }
            });
            pop_list.addView(item);
        }
    }

    /**
     * Returns this, so it can follow the constructor in one expression.
     */
    public MoreRoomPop setItemSelectListener(OnItemSelectListener itemSelectListener) {
        this.itemSelectListener = itemSelectListener;
        return this;
    }

    public interface OnItemSelectListener {
        void onItemSelect(int position);
    }
}
